// Stand-in for the Google Play services client library, which only talks to the Play services app
// on a phone (absent on a host). It keeps only the members this project calls and hands the work on
// to the Android framework.
package com.google.android.gms.location;

import android.content.Context;

/** Entry point for the activity-recognition client, one per application context. */
public final class ActivityRecognition {
    private static ActivityRecognitionClient client;

    private ActivityRecognition() {}

    public static synchronized ActivityRecognitionClient getClient(Context context) {
        Context app = LocationServices.appContext(context);
        if (client == null || client.context != app) client = new ActivityRecognitionClient(app);
        return client;
    }
}
