// Stand-in for the Google Play services client library, which only talks to the Play services app
// on a phone (absent on a host). It keeps only the members this project calls and hands the work on
// to the Android framework.
package com.google.android.gms.location;

import android.content.Intent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Detected activities, read from the extras of the broadcast Play services sends. A host builds
 * such an intent with two int arrays of the same length: EXTRA_ACTIVITY_TYPES (DetectedActivity
 * types) and EXTRA_ACTIVITY_CONFIDENCES (0 to 100).
 */
public final class ActivityRecognitionResult {
    public static final String EXTRA_ACTIVITY_TYPES = "com.google.android.gms.location.EXTRA_ACTIVITY_TYPES";
    public static final String EXTRA_ACTIVITY_CONFIDENCES = "com.google.android.gms.location.EXTRA_ACTIVITY_CONFIDENCES";

    private final List<DetectedActivity> probableActivities;

    private ActivityRecognitionResult(List<DetectedActivity> activities) {
        List<DetectedActivity> sorted = new ArrayList<>(activities);
        // Most probable first; the sort is stable, so ties keep the sender's order.
        sorted.sort((a, b) -> Integer.compare(b.getConfidence(), a.getConfidence()));
        this.probableActivities = Collections.unmodifiableList(sorted);
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getIntArrayExtra(EXTRA_ACTIVITY_TYPES) != null
                && intent.getIntArrayExtra(EXTRA_ACTIVITY_TYPES).length > 0;
    }

    /** Null when the intent carries no result; a missing confidence counts as 0. */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) return null;
        int[] types = intent.getIntArrayExtra(EXTRA_ACTIVITY_TYPES);
        int[] confidences = intent.getIntArrayExtra(EXTRA_ACTIVITY_CONFIDENCES);
        List<DetectedActivity> list = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            int confidence = confidences != null && i < confidences.length ? confidences[i] : 0;
            list.add(new DetectedActivity(types[i], confidence));
        }
        return new ActivityRecognitionResult(list);
    }

    public DetectedActivity getMostProbableActivity() {
        return probableActivities.get(0);
    }

    /** Most probable first. */
    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }
}
