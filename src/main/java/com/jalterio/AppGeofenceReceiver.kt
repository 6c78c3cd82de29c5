/*
 * Turns a Play Services geofencing broadcast into an ENTER, EXIT or DWELL action and passes the
 * triggering request ids and location to AppGeofenceManager.onTransition, which emits events only
 * for stored geofences that enable that transition. Errored events, unrecognised transitions and a
 * disabled engine end handling early.
 */
package com.jalterio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

/**
 * Receives geofence transition intents from Google Play Services for app-defined geofences.
 */
class AppGeofenceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val geofencingEvent = GeofencingEvent.fromIntent(intent) ?: return
        if (geofencingEvent.hasError()) return

        val transition = geofencingEvent.geofenceTransition
        val action = when (transition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> "ENTER"
            Geofence.GEOFENCE_TRANSITION_EXIT -> "EXIT"
            Geofence.GEOFENCE_TRANSITION_DWELL -> "DWELL"
            else -> return // Unknown transition type
        }

        val engine = BGGeoEngine
        // The engine is initialised with this context before isEnabled is read, the same order
        // ActivityRecognitionReceiver uses.
        engine.init(context)
        if (!engine.isEnabled) return

        val triggeringGeofences = geofencingEvent.triggeringGeofences ?: return
        val requestIds = triggeringGeofences.map { it.requestId }
        AppGeofenceManager.onTransition(action, requestIds, geofencingEvent.triggeringLocation)
    }
}
