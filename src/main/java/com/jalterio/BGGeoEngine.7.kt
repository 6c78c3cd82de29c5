package com.jalterio

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.jalterio.internal.ActivityTrigger
import com.jalterio.internal.LocationRequestParams
import com.jalterio.internal.SampleBuffer
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

internal object BGGeoEngine {
    @Volatile
    var dormant = false

    lateinit var appContext: Context

    val activityRecognitionClient by lazy { createActivityRecognitionClient() }
    private val mainHandler = Handler(Looper.getMainLooper())

    val settings = HashMap<String, Any>()
    var odometer = 0.0
    var savedOdometer = 0.0
    var previousLocation: Location? = null
    val sampleBuffer = SampleBuffer()
    var enabled = false
    var isMoving = false
    var gpsMoving = false

    // Latest activity snapshot, updated by onActivityUpdate.
    var activityType = "unknown"
    var activityConfidence = 100
    var accumulatedDistance = 0f
    var activityConfig: ActivityTrigger? = null
    var activityUpdateTime = 0L
    var pendingRunnable: Runnable? = null

    var appliedRequest: LocationRequestParams? = null

    // Separate clocks: raw = last fix off the client, accepted = last fix accepted.
    var lastAcceptedFixTime = 0L
    var lastRawFixTime = 0L

    @Volatile
    var callbackHandler: Handler? = null
    val dataSink = AtomicReference<Any?>(null)
    val movingActivities = setOf("walking", "running", "on_bicycle")
    var eventEmitter: ((String, JSONObject) -> Unit)? = null

    // Events still delivered when no emitter is registered.
    val headlessEvents = setOf(
        "heartbeat", "motionchange", "geofence", "providerchange",
        "powersavechange", "http", "connectivitychange", "crash", "distraction",
    )

    @Volatile
    var licenseError: String? = null
    val dormantAlarmIntent: Lazy<PendingIntent> = lazy { createDormantAlarmIntent() }

    @Volatile
    var serviceStartRequested = false

    var watchRunnable: Runnable? = null
    var watchExtras: JSONObject? = null
    var watchIntervalMs = 1000L
    var watchAccuracy: Int? = null
    var watchPersist = true

    fun onActivityUpdate(type: Int, confidence: Int) {
        // Returning here leaves the activity snapshot unchanged, so it can be stale while updates
        // are disabled.
        if (settings["disableMotionActivityUpdates"] as? Boolean == true) return
        val cfg = activityConfig ?: loadActivityConfig().also { activityConfig = it }
        val name = when (type) {
            0 -> "in_vehicle"
            1 -> "on_bicycle"
            2 -> "on_foot"
            3 -> "still"
            5 -> "tilting"
            7 -> "walking"
            8 -> "running"
            else -> "unknown"
        }
        // Snapshot the current activity.
        activityType = name
        activityConfidence = confidence
        activityUpdateTime = SystemClock.elapsedRealtime()
        // While a data sink is attached, re-apply the location request on the callback thread.
        if (dataSink.get() != null) {
            // Only walking, running and on_bicycle at 66 or higher count as moving here, so
            // in_vehicle and on_foot never do, whatever their confidence.
            val moving = name in movingActivities && confidence >= 66
            // Seconds since boot as a Double, for example 12_500_000_000 ns gives 12.5.
            val timestamp = SystemClock.elapsedRealtimeNanos() / 1e9
            callbackHandler?.post { applyLocationRequestNow(timestamp, moving) }
        }
        // The trigger gate uses the loaded config's threshold and activity list, which is separate
        // from the fixed movingActivities check above.
        if (confidence >= cfg.threshold && name in cfg.triggerActivities) {
            // Moving activity detected.
            gpsMoving = false
            clearMotionState()
            if (!isMoving) {
                // Enter the moving state after the configured delay.
                val delay = ((settings["motionTriggerDelay"] as? Number)?.toLong() ?: 0L).coerceAtLeast(0L)
                // Only one transition is ever pending, and each qualifying update while stationary
                // cancels it and restarts the full delay.
                pendingRunnable?.let { mainHandler.removeCallbacks(it) }
                pendingRunnable = Runnable { onMotionDelayElapsed() }
                mainHandler.postDelayed(pendingRunnable!!, delay)
            }
        } else {
            // Any non-qualifying update cancels a pending transition to moving.
            pendingRunnable?.let { mainHandler.removeCallbacks(it) }
            pendingRunnable = null
            // An accepted fix counts as recent when it is under 60 s old, and 0 means no fix has
            // been accepted yet.
            val recentGps = lastAcceptedFixTime > 0 &&
                (SystemClock.elapsedRealtime() - lastAcceptedFixTime) < 60000L
            // Tracking stops when there is no recent accepted fix or the accumulated distance is
            // at most 4 m. For example, with the last fix 70 s old it stops regardless of
            // distance.
            if (isMoving && (!recentGps || accumulatedDistance <= 4.0f)) {
                stopTracking2()
            }
        }
    }

    /**
     * Below Q activity recognition needs no runtime grant.
     */
    fun hasActivityRecognition(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACTIVITY_RECOGNITION,
        ) == PackageManager.PERMISSION_GRANTED
        else true

    /**
     * Arms a one-shot wake alarm via setAndAllowWhileIdle (fires through Doze), on the RTC
     * wall-clock base.
     */
    internal fun scheduleDormantWake() {
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // The trigger is on the wall clock, so changing the device time shifts when the alarm
        // fires.
        val triggerAt = System.currentTimeMillis() + dormantWakeIntervalMs()
        // A scheduling failure is logged and swallowed, never thrown to the caller.
        runCatching {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAt,
                dormantAlarmIntent.value,
            )
        }.onSuccess {
            BGGeoLogger.debug("dormant.alarm.arm", "dormant wake in ${dormantWakeIntervalMs() / 1000}s", "BGGeo")
        }.onFailure {
            BGGeoLogger.warn("dormant.alarm.fail", "dormant wake schedule failed: ${it.message}", "BGGeo")
        }
    }

    internal fun cancelDormantWake() {
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        runCatching { alarmManager.cancel(dormantAlarmIntent.value) }
    }

    /**
     * Re-runs the dormant gates with fresh state and enters dormancy only if they still hold.
     */
    fun onDormantGraceElapsed() {
        val enabledNow = enabled
        val moving = isMoving
        val dormantAllowed = dormantOnStationary()
        val background = hasBackground()
        if (enabledNow && !moving && dormantAllowed && background) {
            enterDormant()
            return
        }
        BGGeoLogger.debug(
            "dormant.grace.skip",
            "grace elapsed: enabled=$enabled isMoving=$isMoving dormant=$dormant",
            "BGGeo",
        )
    }

    /** Starts the location service as a foreground service; returns false when the start is refused. */
    fun requestForegroundServiceFromReceiver(context: Context): Boolean =
        runCatching {
            ContextCompat.startForegroundService(context, Intent(context, LocationService::class.java))
            // This is set only when the start call returns without throwing.
            serviceStartRequested = true
            true
        }.getOrElse {
            BGGeoLogger.warn("dormant.fgs.fail", "receiver FGS start refused: ${it.message}", "BGGeo")
            false
        }

    fun onTaskRemoved() {
        val anchor = previousLocation
        BGGeoLogger.info(
            "service.task.removed",
            "onTaskRemoved: isMoving=$isMoving anchor=${anchor != null} watch=${watchRunnable != null}",
            "BGGeo",
        )
        // Stop the watch loop; keep the anchor and hand it to the stationary geofence while moving.
        stopWatch()
        // The stationary geofence is only added while moving and an anchor exists, and the anchor
        // itself is left in place.
        if (anchor != null && isMoving) addStationaryGeofence(anchor)
    }

    /**
     * Adds app geofences. A validation failure rejects the call with `INVALID_GEOFENCE`.
     */
    fun addGeofences(geofences: JSONArray?, callback: BGGeoCallback) {
        // A license error rejects the call before any geofence is read, with the stored error
        // string as the code.
        licenseError?.let { callback.error(it, "BGeo license check failed ($it)"); return }
        // A null array gives an empty list, and entries that are not JSON objects are dropped
        // silently.
        val list = (0 until (geofences?.length() ?: 0)).mapNotNull { geofences?.opt(it) as? JSONObject }
        // A non-null result from add means validation failed.
        AppGeofenceManager.add(list)?.let { callback.error("INVALID_GEOFENCE", "geofence validation failed"); return }
        callback.success(null)
    }

    fun removeGeofence(identifier: String, callback: BGGeoCallback) {
        AppGeofenceManager.remove(identifier)
        callback.success(null)
    }

    fun removeGeofences(callback: BGGeoCallback) {
        AppGeofenceManager.removeAll()
        callback.success(null)
    }

    fun getGeofences(callback: BGGeoCallback) {
        callback.success(JSONObject().put("geofences", JSONArray(GeofenceStore.all())))
    }

    fun geofenceExists(identifier: String, callback: BGGeoCallback) {
        callback.success(JSONObject().put("exists", GeofenceStore.exists(identifier)))
    }

    /**
     * One app-geofence event with the full location payload and geofence extras. Without a
     * triggering fix the last anchor is used, else a location at the geofence centre.
     */
    fun emitAppGeofenceEvent(identifier: String, action: String, geofence: JSONObject, triggering: Location?) {
        val location = triggering ?: previousLocation ?: Location("geofence").apply {
            // Missing coordinates come back from optDouble as NaN.
            latitude = geofence.optDouble("latitude"); longitude = geofence.optDouble("longitude")
            time = System.currentTimeMillis()
        }
        val locationJson = buildLocationPayload(
            location,
            activityObj = null,
            includeIsMoving = false,
            eventType = "geofence",
            timestampMs = location.time,
        )
        // The persisted copy carries the geofence block; the emitted event keeps the location untouched.
        val dataJson = JSONObject(locationJson.toString()).put("geofence", JSONObject()
            .put("identifier", identifier).put("action", action))
        // Extras go only into the persisted copy's geofence block. The emitted event gets them at
        // top level, or an empty object when absent.
        geofence.optJSONObject("extras")?.let { dataJson.getJSONObject("geofence").put("extras", it) }
        BGGeoHttpStore.persist(dataJson)
        emit("geofence", JSONObject().put("identifier", identifier).put("action", action)
            .put("location", locationJson).put("extras", geofence.optJSONObject("extras") ?: JSONObject()))
        playDebugSound("debug_location")
    }

    /**
     * Starts a repeating watch loop. With a [licenseError] a `locationerror` event is emitted instead.
     */
    fun startWatch(options: JSONObject?) {
        if (licenseError != null) {
            emit(
                "locationerror", JSONObject().put("code", licenseError)
                    .put("message", "Tracking is not licensed"),
            )
            return
        }
        // Stopping first keeps a single loop and resets the options to defaults before they are
        // read again.
        stopWatch()
        // The interval is in milliseconds. 250.7 becomes 250, and 0 or a negative value becomes 1.
        watchIntervalMs = (options?.takeIf { it.has("interval") }?.getDouble("interval") ?: 1000.0)
            .toLong().coerceAtLeast(1L)
        watchExtras = options?.optJSONObject("extras")
        // getInt throws when desiredAccuracy cannot be read as an int.
        watchAccuracy = if (options?.has("desiredAccuracy") == true) options.getInt("desiredAccuracy") else null
        watchPersist = if (options?.has("persist") == true) options.getBoolean("persist") else true
        val runnable = WatchRunnable()
        watchRunnable = runnable
        mainHandler.post(runnable) // first run immediately
    }

    /**
     * Halts the watch loop and resets its options. Safe to call when no watch is running.
     */
    fun stopWatch() {
        watchRunnable?.let { mainHandler.removeCallbacks(it) }
        watchRunnable = null
        watchExtras = null; watchAccuracy = null; watchPersist = true
    }

    /**
     * The `getState` map.
     */
    fun stateMap(): JSONObject {
        return JSONObject().apply {
            put("enabled", enabled)
            put("trackingMode", 1)
            put("isMoving", isMoving)
            put("odometer", odometer)
            put("geofenceCount", AppGeofenceManager.monitoredCount())
            put("lastGeofenceError", AppGeofenceManager.lastError ?: JSONObject.NULL)
            put("connected", BGGeoHttpStore.isConnected)
            put("trackingActive", appliedRequest != null)
            put("authorization", numericStatus())
            put(
                "lastRawFixAge",
                if (lastRawFixTime > 0) (SystemClock.elapsedRealtime() - lastRawFixTime) / 1000.0
                else JSONObject.NULL,
            )
            put(
                "lastAcceptedFixAge",
                if (lastAcceptedFixTime > 0) (SystemClock.elapsedRealtime() - lastAcceptedFixTime) / 1000.0
                else JSONObject.NULL,
            )
            put("dormant", dormant)
        }
    }

    /** Delivers an event through the registered [eventEmitter]; without one, only
     *  [headlessEvents] are forwarded to the headless path and the rest are dropped. */
    fun emit(name: String, body: JSONObject) {
        // With an emitter registered, every event goes to it and the headless path is never used.
        eventEmitter?.let {
            it(name, body)
            return
        }
        if (name in headlessEvents) {
            sendHeadlessEvent(name, body)
        }
    }

    fun hasFineOrCoarse(): Boolean = hasLocationPermission()

    /**
     * Below Q there is no separate background permission, so foreground access counts as
     * background.
     */
    fun hasBackground(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        else
            hasFineOrCoarse()

    /** Numeric authorization status: 3 with background access, 4 with foreground only, else 0. */
    fun numericStatus(): Int = when {
        // Order matters: below Q, hasBackground equals hasFineOrCoarse, so any location grant
        // reports 3 and 4 only occurs on Q and later.
        hasBackground() -> 3
        hasFineOrCoarse() -> 4
        else -> 0
    }

    /** `providerState` payload. `accuracyAuthorization` is 0 when fine location is granted, 1 otherwise. */
    fun providerState(): JSONObject {
        val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // Without a LocationManager both providers read as disabled and enabled is false.
        val gps = lm?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
        val network = lm?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ?: false
        val fine = ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        return JSONObject().apply {
            put("status", numericStatus())
            put("enabled", gps || network)
            put("gps", gps)
            put("network", network)
            put("accuracyAuthorization", if (fine) 0 else 1)
        }
    }

    /** Emits the current provider state as `providerchange`. */
    fun emitProviderChange() = emit("providerchange", providerState())

    fun isPowerSaveMode(): Boolean {
        // This can be called before appContext is set, and then it reports false instead of
        // throwing.
        if (!::appContext.isInitialized) return false
        val pm = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return pm.isPowerSaveMode
    }

}
