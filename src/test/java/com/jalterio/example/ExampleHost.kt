/*
 * Drives the library end to end under Robolectric and prints each callback, event and state. The
 * app's part comes first: it grants permissions, initialises the engine, applies a config, stores
 * and reads two fixes, syncs, and adds, lists and removes a geofence. Android's part comes next:
 * it starts LocationService, simulates a GPS fix and a rotation-vector sample, and hands geofence
 * and activity intents straight to the receivers. Main-looper work is only run when idle() is
 * called, so the prints that follow each idle() show what the library posted by then.
 */
package com.jalterio.example

import android.Manifest
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.jalterio.ActivityRecognitionReceiver
import com.jalterio.AppGeofenceReceiver
import com.jalterio.BGGeoCallback
import com.jalterio.BGGeoEngine
import com.jalterio.LocationService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * Example host: does what an app and Android do around the library, under Robolectric, and prints
 * what comes back. Run it with the README's start command; `-Dexample.url=...` points the upload
 * at a server on this machine.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Tags each call's callback with the call name; a null success result prints as {}.
     */
    private fun printing(call: String) = object : BGGeoCallback {
        override fun success(result: JSONObject?) = println("[result] $call: success ${result ?: "{}"}")
        override fun error(code: String, message: String) = println("[result] $call: error $code $message")
    }

    /**
     * Runs every task queued on the Robolectric main looper, so results the library posts there
     * get printed.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun run() {
        // The app: the user grants location, the app starts the library and listens to it.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
        )
        BGGeoEngine.init(app)
        // The emitter is set before the config and calls so that events they raise are printed.
        BGGeoEngine.eventEmitter = { name, body -> println("[event] $name $body") }
        val config = JSONObject().put("autoSync", false).put("notification", JSONObject().put("title", "Example"))
        // A url goes in only when the property is set and non-empty; without one, the wait loop
        // below ends at once because config.has("url") is false.
        System.getProperty("example.url")?.takeIf { it.isNotEmpty() }?.let { config.put("url", it) }
        BGGeoEngine.applyConfig(config)
        // A null licence error code prints as "valid".
        println("[result] licence: ${BGGeoEngine.licenseErrorCode() ?: "valid"}")

        for (i in 0..1) {
            // For i = 0 and 1 the fixes are one minute apart, at latitude 52.37 and then 52.371,
            // about 111 m further north.
            val fix = JSONObject().put("timestamp", "2026-12-16T10:0$i:00.000Z")
                .put("coords", JSONObject().put("latitude", 52.37 + i * 0.001).put("longitude", 4.89))
            BGGeoEngine.insertLocation(fix, printing("insertLocation"))
        }
        BGGeoEngine.getLocations(printing("getLocations"))
        BGGeoEngine.sync(printing("sync"))
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to 10 s, stopping early once the pending count reaches 0.
        while (config.has("url") && BGGeoEngine.pendingCount() > 0 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        idle()
        println("[result] pendingCount: ${BGGeoEngine.pendingCount()}")

        val fence = JSONObject().put("identifier", "home").put("latitude", 52.37).put("longitude", 4.89)
            .put("radius", 200).put("notifyOnEntry", true)
        BGGeoEngine.addGeofences(JSONArray().put(fence), printing("addGeofences"))
        BGGeoEngine.getGeofences(printing("getGeofences"))
        BGGeoEngine.removeGeofences(printing("removeGeofences"))
        println("[result] state: ${BGGeoEngine.stateMap()}")
        println("[result] providerState: ${BGGeoEngine.providerState()}")

        BGGeoEngine.startTracking()
        println("[result] startTracking: enabled=${BGGeoEngine.isEnabled}")
        BGGeoEngine.getCurrentPosition(JSONObject().put("samples", 1), printing("getCurrentPosition"))

        // Android: starts the service, delivers a fix, a compass sample, a geofence transition and
        // an activity result the way Play services would.
        val service = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1).get()
        // Robolectric's shadow keeps the last notification passed to startForeground; its title
        // extra is printed.
        println("[result] LocationService: running=${LocationService.running} notification=" +
            "${shadowOf(service).lastForegroundNotification?.extras?.getString("android.title")}")
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.371; longitude = 4.891; accuracy = 8f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)

        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // The sensor is added before startHeading so that a rotation-vector lookup can find it.
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        sensors.addSensor(rotation)
        BGGeoEngine.startHeading(null)
        sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(rotation).setTimestamp(SystemClock.elapsedRealtimeNanos())
                .setValues(floatArrayOf(0f, 0f, 0.38268343f, 0.9238795f)).build()
        )
        Thread.sleep(200)
        BGGeoEngine.stopHeading()

        // The intent is built by hand with the keys GeofencingEvent.fromIntent reads, so it does
        // not rely on the removed fence still being registered.
        AppGeofenceReceiver().onReceive(app, Intent()
            .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
            .putExtra(GeofencingEvent.EXTRA_TRIGGERING_GEOFENCE_IDS, arrayOf("home"))
            .putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, fix))
        // A single WALKING entry at confidence 90, so it is the most probable activity in the
        // result.
        ActivityRecognitionReceiver().onReceive(app, Intent()
            .putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_TYPES, intArrayOf(DetectedActivity.WALKING))
            .putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_CONFIDENCES, intArrayOf(90)))
        idle()
        println("[result] state: ${BGGeoEngine.stateMap()}")
    }
}
