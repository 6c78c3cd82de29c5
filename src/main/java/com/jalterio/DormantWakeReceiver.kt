package com.jalterio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager

/**
 * DormantWakeReceiver — broadcast receiver for the scheduled dormant wake.
 *
 * While the engine is enabled and dormant, it acquires a partial wake lock bounded by
 * [WAKELOCK_TIMEOUT_MS], asks the engine for a single fresh fix, and keeps the broadcast
 * alive until that fix completes.
 */
class DormantWakeReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Upper bound, in milliseconds, on how long the wake lock is held.
         */
        const val WAKELOCK_TIMEOUT_MS = 20_000L
    }

    override fun onReceive(context: Context, intent: Intent?) {
        BGGeoEngine.init(context)

        // Only do work if the user still wants tracking and we're actually dormant.
        if (!BGGeoEngine.isEnabled || !BGGeoEngine.isDormant) {
            BGGeoLogger.debug("dormant.wake.skip", "DormantWakeReceiver: enabled=${BGGeoEngine.isEnabled} dormant=${BGGeoEngine.isDormant}")
            return
        }

        BGGeoLogger.info("dormant.wake", "DormantWakeReceiver: fired")

        // Keep the broadcast alive until the fix completes.
        val pendingResult = goAsync()
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The lock is not released explicitly; the acquire timeout bounds it.
        @Suppress("WakeLock")
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bgeo:dormantWake")
        // Failure to acquire is ignored, and the fix is still requested without the lock.
        try { wl.acquire(WAKELOCK_TIMEOUT_MS) } catch (e: Throwable) {}

        BGGeoEngine.takeDormantFix {
            pendingResult.finish()
        }
    }
}
