// Stand-in for the Google Play services client library, which only talks to the Play services app
// on a phone (absent on a host). It keeps only the members this project calls and hands the work on
// to the Android framework.
package com.google.android.gms.location;

import android.content.Context;

/**
 * Entry point for the location clients. Each client is kept per application context, so what a
 * client was asked to do (geofences) can be read back from the one a later call returns.
 */
public final class LocationServices {
    private static FusedLocationProviderClient fused;
    private static GeofencingClient geofencing;

    private LocationServices() {}

    public static synchronized FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        Context app = appContext(context);
        if (fused == null || fused.context != app) fused = new FusedLocationProviderClient(app);
        return fused;
    }

    public static synchronized GeofencingClient getGeofencingClient(Context context) {
        Context app = appContext(context);
        if (geofencing == null || geofencing.context != app) geofencing = new GeofencingClient(app);
        return geofencing;
    }

    static Context appContext(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }
}
