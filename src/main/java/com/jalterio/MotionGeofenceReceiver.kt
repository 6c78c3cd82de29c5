/*
 * Handles geofencing broadcasts. On an exit transition while the engine is enabled, it starts
 * LocationService in the foreground and then calls BGGeoEngine.onGeofenceExit. Events that fail to
 * parse, carry an error or report any other transition are dropped.
 */
package com.jalterio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

// Restarts the location service when the motion geofence reports an exit.
class MotionGeofenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val event = GeofencingEvent.fromIntent(intent) ?: return
        if (event.hasError()) return
        when (event.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_EXIT -> {
                // init runs first so isEnabled is read from an initialised engine, even when this
                // broadcast is the first thing the process handles.
                BGGeoEngine.init(context)
                if (BGGeoEngine.isEnabled) {
                    BGGeoLogger.info("wake.region.exit", "MotionGeofenceReceiver: EXIT (serviceStarted=${BGGeoEngine.serviceStarted})")
                    ContextCompat.startForegroundService(
                        context,
                        Intent(context, LocationService::class.java),
                    )
                    BGGeoEngine.onGeofenceExit()
                }
            }
        }
    }
}
