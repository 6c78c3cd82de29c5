/*
 * Runs location tracking as a foreground service whose notification is styled from BGGeoEngine
 * settings. onStartCommand checks location permission and then promotes the service to the
 * foreground with buildNotification. Only after both succeed does it set `running` and
 * BGGeoEngine.serviceStarted and call BGGeoEngine.onServiceStart. If either step fails, it reports
 * to BGGeoEngine.onServiceStartRefused and stops without asking to be restarted. onDestroy clears
 * both flags again. When the user removes the task, an enabled engine either stops tracking and
 * the service, or requests a fresh start, depending on stopOnTerminate.
 */
package com.jalterio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

class LocationService : Service() {

    companion object {
        @Volatile var running = false
            internal set
        const val NOTIF_ID = 182

        // Former fixed channel ID; deleted so that only the configured channel remains.
        private const val LEGACY_CHANNEL_ID = "bgeo_location"

        /**
         * Runs on every start. Calling createNotificationChannel with an ID that already exists
         * does not add a second channel, so repeating it is harmless.
         */
        fun buildNotification(context: Context): Notification {
            val channelId = BGGeoEngine.notificationChannelId()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = context.getSystemService(NotificationManager::class.java)

                // Drop the channel under the old literal ID; deleteNotificationChannel is a
                // no-op for unknown IDs.
                manager?.deleteNotificationChannel(LEGACY_CHANNEL_ID)

                val channel = NotificationChannel(
                    channelId,
                    BGGeoEngine.notificationChannelName(),
                    BGGeoEngine.notificationImportance()
                )
                manager?.createNotificationChannel(channel)
            }

            // Below API 26 the channel ID is ignored and setPriority decides how prominent the
            // notification is. From API 26 the channel importance decides instead.
            val builder = NotificationCompat.Builder(context, channelId)
                .setContentTitle(BGGeoEngine.notificationTitle())
                .setContentText(BGGeoEngine.notificationText())
                .setSmallIcon(BGGeoEngine.notificationSmallIcon(context))
                .setOngoing(true)
                .setPriority(BGGeoEngine.notificationPriority())

            // A colour is applied only when the engine returns a non-null value; otherwise the
            // system default is kept.
            BGGeoEngine.notificationColor()?.let { builder.setColor(it) }

            return builder.build()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which runs this
     * method again with a null intent. The refusal paths return START_NOT_STICKY so the system
     * does not keep relaunching a service that cannot start.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        BGGeoLogger.info("service.start", "LocationService.onStartCommand (flags=$flags startId=$startId)")
        // A location-typed foreground service cannot be started without a location permission.
        if (!hasLocationPermission()) {
            BGGeoLogger.warn("service.permission.missing", "LocationService: no location permission; stopping (not sticky)")
            BGGeoEngine.onServiceStartRefused(this)
            // stopSelf(startId) stops the service only if this is the latest start request, so a
            // newer start command is not cancelled.
            stopSelf(startId)
            return START_NOT_STICKY
        }
        try {
            // Pass the location FGS-type bit explicitly.
            val types = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 8 else 0 // FOREGROUND_SERVICE_TYPE_LOCATION = 8 (Q+).
            ServiceCompat.startForeground(
                this,
                NOTIF_ID,
                buildNotification(this),
                types,
            )
        } catch (t: Exception) {
            // Degrade gracefully instead of crashing the host app.
            BGGeoLogger.warn("service.foreground.fail", "LocationService: startForeground failed: $t")
            BGGeoEngine.onServiceStartRefused(this)
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Both flags are set only after startForeground succeeded, so they never report a service
        // that failed to start.
        running = true
        // Mark serviceStarted so later callers know the foreground service is up.
        BGGeoEngine.serviceStarted = true
        // Re-engage location tracking on every (re)start.
        BGGeoEngine.onServiceStart(this)
        return START_STICKY
    }

    @Suppress("MissingPermission")
    override fun onTaskRemoved(rootIntent: Intent?) {
        BGGeoLogger.info("service.task.removed", "LocationService.onTaskRemoved (stopOnTerminate=${BGGeoEngine.stopOnTerminate()})")
        // When tracking is disabled, only the super call runs.
        if (BGGeoEngine.isEnabled) {
            if (BGGeoEngine.stopOnTerminate()) {
                BGGeoEngine.stopTracking()
                // The notification is removed before stopSelf so it does not outlive the service.
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
            } else {
                BGGeoEngine.onTaskRemoved()
                // Starting a foreground service can throw, for example when background starts are
                // not allowed. Any failure here is ignored.
                runCatching {
                    ContextCompat.startForegroundService(applicationContext, Intent(applicationContext, LocationService::class.java))
                }
            }
        }
        super.onTaskRemoved(rootIntent)
    }

    // Either fine or coarse location is enough.
    @Suppress("MissingPermission")
    private fun hasLocationPermission(): Boolean {
        // The coarse permission is checked only when fine location is not granted, because ||
        // short-circuits.
        return ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
    }

    override fun onDestroy() {
        BGGeoLogger.info("service.destroy", "LocationService.onDestroy")
        // Clearing both flags lets later readers, such as the geofence-exit log, see that the
        // service is down.
        running = false
        BGGeoEngine.serviceStarted = false
        super.onDestroy()
    }
}
