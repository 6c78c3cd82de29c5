// Stand-in for the Google Play services client library, which only talks to the Play services app
// on a phone (absent on a host). It keeps only the members this project calls and hands the work on
// to the Android framework.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the activity-update requests; nothing detects activities. A host reads them back with
 * {@link #getActivityUpdateRequests()} and reports an activity by sending the PendingIntent with the
 * {@link ActivityRecognitionResult} extras filled in.
 */
public final class ActivityRecognitionClient {
    final Context context;
    private final Map<PendingIntent, Long> requests = new LinkedHashMap<>();

    ActivityRecognitionClient(Context context) {
        this.context = context;
    }

    /** Registers (or re-registers with a new interval) the PendingIntent. */
    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        synchronized (this) {
            requests.put(callbackIntent, detectionIntervalMillis);
        }
        return done();
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        synchronized (this) {
            requests.remove(callbackIntent);
        }
        return done();
    }

    /** Stand-in only: each registered PendingIntent with its detection interval in ms. */
    public synchronized Map<PendingIntent, Long> getActivityUpdateRequests() {
        return new LinkedHashMap<>(requests);
    }

    private static Task<Void> done() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
