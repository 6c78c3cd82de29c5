package com.jalterio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.google.android.gms.location.ActivityRecognitionResult

/**
 * Receives activity recognition results from Google Play Services.
 */
class ActivityRecognitionReceiver : BroadcastReceiver() {

    /**
     * Returning early on intents without a result drops unrelated broadcasts before the engine is
     * initialised.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (!ActivityRecognitionResult.hasResult(intent)) return

        val result = ActivityRecognitionResult.extractResult(intent) ?: return
        val mostProbableActivity = result.mostProbableActivity

        val engine = BGGeoEngine
        // The receiver can be the first code run in a fresh process, so the engine is initialised
        // before its enabled state is read.
        engine.init(context)
        if (!engine.isEnabled) return

        // If location service isn't running, resurrect it.
        if (!engine.serviceStarted) {
            if (!engine.isDormant) {
                BGGeoLogger.info("service.resurrect", "AR receiver: LocationService dead, resurrecting")
                // startForegroundService can throw, for example under background-start limits. The
                // failure is only logged, and the activity sample is still forwarded below.
                runCatching {
                    ContextCompat.startForegroundService(
                        context,
                        Intent(context, LocationService::class.java)
                    )
                }.onFailure {
                    BGGeoLogger.warn("service.fgs.fail", "AR receiver: FGS start failed: ${it.message}")
                }
            } else if (engine.isMovingActivity(
                    mostProbableActivity.type,
                    mostProbableActivity.confidence
                )
            ) {
                // Dormant and the AR sample says we're moving — start the FGS from within
                // the broadcast, so location capture can begin.
                BGGeoLogger.info(
                    "dormant.wake.ar",
                    "AR receiver: moving while dormant, starting LocationService in the broadcast window"
                )
                // A still or low-confidence sample leaves the dormant engine untouched apart from
                // the forward below.
                engine.requestForegroundServiceFromReceiver(context)
            }
        }

        // Forward activity to the engine
        engine.onActivityUpdate(
            mostProbableActivity.type,
            mostProbableActivity.confidence
        )
    }
}
