// Stand-in for the Google Play services client library, which only talks to the Play services app
// on a phone (absent on a host). It keeps only the members this project calls and hands the work on
// to the Android framework.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import java.util.ArrayList;
import java.util.List;

/**
 * A geofence transition, read from the extras of the broadcast Play services sends. A host builds
 * such an intent with these keys: EXTRA_TRANSITION (int), EXTRA_TRIGGERING_GEOFENCE_IDS (String[]),
 * EXTRA_TRIGGERING_LOCATION (Location) or, for an error, EXTRA_ERROR_CODE (int).
 */
public final class GeofencingEvent {
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_GEOFENCE_TRANSITION";
    public static final String EXTRA_TRIGGERING_GEOFENCE_IDS = "com.google.android.gms.location.EXTRA_TRIGGERING_GEOFENCE_IDS";
    public static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.gms.location.EXTRA_TRIGGERING_LOCATION";
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_GEOFENCE_ERROR_CODE";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences, Location triggeringLocation) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    /** Null when the intent carries neither a transition nor an error. */
    @SuppressWarnings("deprecation")
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !(intent.hasExtra(EXTRA_TRANSITION) || intent.hasExtra(EXTRA_ERROR_CODE))) return null;
        List<Geofence> triggering = null;
        String[] ids = intent.getStringArrayExtra(EXTRA_TRIGGERING_GEOFENCE_IDS);
        if (ids != null) {
            triggering = new ArrayList<>();
            for (String id : ids) triggering.add(Geofence.ofId(id));
        }
        Location location = intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION);
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                intent.getIntExtra(EXTRA_TRANSITION, -1), triggering, location);
    }

    public boolean hasError() { return errorCode != -1; }
    public int getErrorCode() { return errorCode; }
    /** A Geofence.GEOFENCE_TRANSITION_* value, or -1. */
    public int getGeofenceTransition() { return transition; }
    /** The geofences (request id only) that fired, or null. */
    public List<Geofence> getTriggeringGeofences() { return triggeringGeofences; }
    public Location getTriggeringLocation() { return triggeringLocation; }
}
