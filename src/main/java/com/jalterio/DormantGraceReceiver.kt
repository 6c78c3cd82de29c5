package com.jalterio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * DormantGraceReceiver — broadcast receiver for the dormant-mode grace timer.
 *
 * Initializes the engine and hands off to BGGeoEngine.onDormantGraceElapsed().
 */
class DormantGraceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // The broadcast may be the first code run in the process, so the engine is initialized
        // before the hand-off.
        BGGeoEngine.init(context)
        BGGeoEngine.onDormantGraceElapsed()
    }
}
