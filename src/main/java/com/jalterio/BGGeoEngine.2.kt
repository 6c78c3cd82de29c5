package com.jalterio

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.PowerManager

import androidx.core.content.ContextCompat

import com.jalterio.internal.ActivityCsvParser
import com.jalterio.internal.ActivityTrigger
import com.jalterio.internal.CrashTracker
import com.jalterio.internal.DistractionTracker
import com.jalterio.internal.LocationRequestParams
import com.jalterio.internal.MotionConfig
import com.jalterio.internal.SampleBuffer
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicReference

import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONObject

object BGGeoEngine {

    @Volatile
    var isActive = false

    @Volatile
    var dormant = false

    lateinit var appContext: Context
        private set

    // ── Geofencing ────────────────────────────────────────────────────────────

    internal fun addStationaryGeofence(location: Location) {
        // Radius is in metres, 200 by default. Only EXIT is watched, so the fence fires once the
        // device leaves this circle.
        val radius = (settings["stationaryRadius"] as? Number)?.toFloat() ?: 200f
        val geofence = Geofence.Builder()
            .setRequestId("com.jalterio.stationary")
            .setCircularRegion(location.latitude, location.longitude, radius)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
            .setNotificationResponsiveness(30_000)
            .build()

        val request = GeofencingRequest.Builder()
            .setInitialTrigger(0)
            .addGeofence(geofence)
            .build()

        try {
            geofencingClient.value.addGeofences(request, geofencePendingIntent.value)
                .addOnSuccessListener { onGeofenceAdded(null) }
                .addOnFailureListener { onGeofenceChanged(it.message) }
        } catch (_: SecurityException) {
            // Adding the geofence throws without location permission; while stationary the engine
            // then falls back to a location request with forceUpdate false.
            if (!isMoving) applyLocationRequest(0.0, false)
        }
    }

    private fun removeAllGeofences() {
        // A failed removal is ignored.
        runCatching { geofencingClient.value.removeGeofences(geofencePendingIntent.value) }
    }

    private fun checkLicense() {
        // The license check is skipped until appContext is set.
        if (!::appContext.isInitialized) return
        licenseError = when (val result = BGGeoLicenseManager.check(appContext)) {
            is BGGeoLicenseManager.Result.Valid -> null
            is BGGeoLicenseManager.Result.Invalid -> {
                BGGeoLogger.error("license.invalid", "license invalid: ${result.code} — ${result.message}", "BGGeo")
                BGGeoLicenseBanner.show(appContext, result.code)
                result.code
            }
        }
    }

    // ── Internal ──────────────────────────────────────────────────────────────
    private val fusedClient: Lazy<FusedLocationProviderClient> = lazy { LocationServices.getFusedLocationProviderClient(appContext) }

    private val geofencingClient: Lazy<GeofencingClient> = lazy {
        LocationServices.getGeofencingClient(appContext)
    }

    /**
     * FLAG_MUTABLE lets the geofencing service add its transition extras to this intent; an
     * immutable one would reach the receiver without them.
     */
    private val geofencePendingIntent: Lazy<PendingIntent> = lazy {
        val intent = Intent(appContext, GeofenceBroadcastReceiver::class.java)
        PendingIntent.getBroadcast(
            appContext, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }

    private val activityRecognitionClient: Lazy<ActivityRecognitionClient> = lazy {
        ActivityRecognition.getClient(appContext)
    }

    // Handler bound to the main looper.
    private val mainHandler = Handler(Looper.getMainLooper())

    private val settings = HashMap<String, Any?>()

    private var odometer = 0.0

    private var lastLocation: Location? = null

    private var currentLocation: Location? = null

    private val sampleBuffer = SampleBuffer()

    var isMoving = false

    var activityType = "unknown"

    var activityConfidence = 100

    private var pendingRunnable: Runnable? = null

    // True while the stop countdown is armed.
    var checkAnchorDistance = false

    // Position captured when the stop countdown was armed.
    var anchorLocation: Location? = null

    var stationaryLocation: Location? = null

    var motionConfig: MotionConfig? = null

    var appliedRequest: LocationRequestParams? = null

    // Callback registered by startContinuous().
    var continuousCallback: LocationCallback? = null

    var lastLocationJson: JSONObject? = null

    // ── Continuous location updates ───────────────────────────────────────────────
    private val heartbeatTask = Runnable {
        // The flag is cleared before onHeartbeat so a later call to armStopCountdown can arm a
        // fresh countdown.
        checkAnchorDistance = false
        onHeartbeat()
    }

    private var lastAcceptedFixTime = 0L

    val crashState = AtomicReference<CrashTracker?>(null)
    @Volatile
    var crashThread: HandlerThread? = null
    @Volatile
    var callbackHandler: Handler? = null

    @Volatile
    var crashSamplerListener: SensorEventListener? = null
    val dataSink = AtomicReference<DistractionTracker?>(null)

    @Volatile
    var screenReceiver: BroadcastReceiver? = null

    // Code of the last invalid license check; null when the license is valid.
    @Volatile
    var licenseError: String? = null

    @Volatile
    var dormantWakeActive = false


    // PendingIntent for the alarm that wakes the engine from dormancy.
    private val alarmPendingIntent: Lazy<PendingIntent> = lazy {
        // setPackage keeps the wake broadcast inside this app, and request code 1501 keeps this
        // PendingIntent apart from the geofence one (code 0).
        val intent = Intent("com.jalterio.action.DORMANT_WAKE").setPackage(appContext.packageName)
        PendingIntent.getBroadcast(
            appContext, 1501, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    // ── Location updates ──────────────────────────────────────────────────────

    private const val PREFS_CONFIG_KEY = "config"

    var isLocationUpdatesEnabled = true

    var pendingRetryCount: Int? = null

    fun saveSettings() {
        if (!::appContext.isInitialized) return
        runCatching {
            // Settings are saved as one JSON string. apply() writes asynchronously, and any
            // failure leaves the previous value in place.
            val json = JSONObject(settings).toString()
            appContext.getSharedPreferences("com.jalterio.prefs", Context.MODE_PRIVATE).edit()
                .putString(PREFS_CONFIG_KEY, json).apply()
        }
    }

    private fun configureGeofenceManager() {
        val radius = (settings["geofenceProximityRadius"] as? Number)?.toDouble() ?: 1000.0
        // Defaults when unset: 1000 m proximity, -1 geofences, initial entry trigger on.
        val maxGeofences = (settings["maxMonitoredGeofences"] as? Number)?.toInt() ?: -1
        val initialTriggerEntry = settings["geofenceInitialTriggerEntry"] as? Boolean ?: true
        AppGeofenceManager.configure(radius, maxGeofences, initialTriggerEntry)
    }

    /**
     * This and requestLocationPositionOrFail differ only in their trailing arguments. The OrFail
     * variant passes error code "1" with "Location permission denied".
     */
    internal fun requestLocationPositionChecked(
        requestTimedOut: Ref.BooleanRef,
        timeoutCallback: Array<LocationCallback?>,
        timeoutRunnable: Array<Runnable?>,
        pending: ArrayList<BGGeoCallback?>?,
        callback: BGGeoCallback?,
        retryCount: Boolean,
        options: JSONObject?
    ) = requestLocationPositionInternal(
        requestTimedOut, timeoutCallback, timeoutRunnable,
        pending, callback, retryCount, options,
        true, null, null
    )

    internal fun requestLocationPositionOrFail(
        requestTimedOut: Ref.BooleanRef,
        timeoutCallback: Array<LocationCallback?>,
        timeoutRunnable: Array<Runnable?>,
        pending: ArrayList<BGGeoCallback?>?,
        callback: BGGeoCallback?,
        retryCount: Boolean,
        options: JSONObject?
    ) = requestLocationPositionInternal(
        requestTimedOut, timeoutCallback, timeoutRunnable,
        pending, callback, retryCount, options,
        false, "1", "Location permission denied"
    )

    // Requests a single position for the watch, using the configured or overridden accuracy.
    private fun watchTick() {
        val persist = isLocationUpdatesEnabled
        val extras = lastLocationJson
        val accuracyOverride = pendingRetryCount
        val configuredAccuracy = (settings["desiredAccuracy"] as? Number)?.toInt()
        val options = JSONObject()
        options.put("samples", 1)
        options.put("persist", persist)
        if (extras != null) {
            options.put("extras", extras)
        }
        // A pending override takes precedence over the configured desiredAccuracy. With neither,
        // the option is left out.
        val desiredAccuracy = accuracyOverride ?: configuredAccuracy
        if (desiredAccuracy != null) {
            options.put("desiredAccuracy", desiredAccuracy)
        }
        // The result is discarded. The fix reaches the app only through the "persist" path.
        getCurrentPosition(options, object : BGGeoCallback {
            override fun onSuccess(result: JSONObject) {}
            override fun onFailure(code: String, message: String) {}
        })
    }

    @JvmStatic
    fun createUtcDateFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    @JvmStatic
    fun jsonToMap(json: JSONObject): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        for (key in json.keys()) {
            map[key] = when (val v = json.get(key)) {
                is JSONObject -> jsonToMap(v)
                is JSONArray -> jsonToList(v)
                // JSONObject.NULL becomes Kotlin null so callers never see the sentinel.
                // jsonToList does the same for array elements.
                JSONObject.NULL -> null
                else -> v
            }
        }
        return map
    }

    @JvmStatic
    fun jsonToList(array: JSONArray): ArrayList<Any?> {
        val list = ArrayList<Any?>()
        for (i in 0 until array.length()) {
            list.add(when (val v = array.get(i)) {
                is JSONObject -> jsonToMap(v)
                is JSONArray -> jsonToList(v)
                JSONObject.NULL -> null
                else -> v
            })
        }
        return list
    }

    @Suppress("UNCHECKED_CAST")
    internal fun getNotificationOptions(): Map<String, Any?>? = settings["notification"] as? Map<String, Any?>

    internal fun startContinuous() {
        // A second call keeps the existing callback and request; stopContinuousLocationUpdates
        // must run first to restart.
        if (continuousCallback != null) return  // already active; no-op
        if (!hasLocationPermission()) return

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let { onLocationUpdate(it) }
            }
        }
        continuousCallback = callback

        // Clear the last applied request so applyLocationRequest() pushes it again.
        appliedRequest = null
        applyLocationRequest(0.0, forceUpdate = true)  // sets appliedRequest on success

        // Drop the callback when no request was applied.
        if (appliedRequest == null) continuousCallback = null
    }

    @SuppressLint("MissingPermission")
    internal fun stopContinuousLocationUpdates() {
        continuousCallback?.let { fusedClient.value.removeLocationUpdates(it) }
        continuousCallback = null
        appliedRequest = null   // invalidate so next start re-pushes unconditionally
    }

    // Plays a raw sound resource when debug mode is enabled.
    private fun playDebugSound(rawName: String) {
        if ((settings["debug"] as? Boolean) != true || !::appContext.isInitialized) return
        runCatching {
            val resId = appContext.resources.getIdentifier(rawName, "raw", appContext.packageName)
            // getIdentifier returns 0 when no raw resource has that name. This return leaves
            // playDebugSound, since runCatching is inline.
            if (resId == 0) return
            MediaPlayer.create(appContext, resId)?.apply {
                // Each player releases itself when playback ends, so overlapping sounds each free
                // their own MediaPlayer.
                setOnCompletionListener { it.release() }
                start()
            }
        }
    }

    private fun armStopCountdown() {
        // Repeated calls while armed must not push the deadline back, or steady small movements
        // could postpone the stop forever.
        if (checkAnchorDistance) return  // countdown already running — do not restart
        val timeoutMin = (settings["stopTimeout"] as? Number)?.toDouble() ?: 5.0
        // Removing first guarantees at most one heartbeat is pending.
        mainHandler.removeCallbacks(heartbeatTask)
        // stopTimeout is in minutes: 5 gives 300000 ms, and 0.5 gives 30000 ms.
        mainHandler.postDelayed(heartbeatTask, (timeoutMin * 60_000).toLong())
        checkAnchorDistance = true
        anchorLocation = currentLocation
        BGGeoLogger.info("motion.stop.arm", "armStopCountdown: ${timeoutMin}min", "BGGeo")
        playDebugSound("debug_stop_timeout_start")
    }

    private fun clearMotionState() {
        // The heartbeat is removed even when no countdown was armed; the log and sound fire only
        // if one was.
        mainHandler.removeCallbacks(heartbeatTask)
        anchorLocation = null
        if (checkAnchorDistance) {
            checkAnchorDistance = false
            BGGeoLogger.debug("motion.stop.cancel", "cancelStopCountdown (motionResumed=true)", "BGGeo")
            playDebugSound("debug_stop_timeout_cancel")
        }
    }

    /** Releases all non-FusedLocationProvider sensor/context references. */
    private fun teardownSensors() {
        // unregisterReceiver throws if the receiver is not registered; that is ignored.
        screenReceiver?.let { runCatching { appContext.unregisterReceiver(it) } }
        screenReceiver = null

        // Unregister the crash-watch accelerometer listener, then release the
        // trackers on the sensor thread before quitting it.
        crashSamplerListener?.let {
            (appContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)?.unregisterListener(it)
        }
        crashSamplerListener = null
        // Trackers are released on the sensor thread, which is where they were used. quitSafely
        // still runs messages already queued, so the posted release runs before the thread ends.
        callbackHandler?.let { handler ->
            val crash = crashState.get()
            val sink = dataSink.get()
            handler.post { releaseTrackers(crash, sink) }
        } ?: run { crashState.set(null); dataSink.set(null) }
        crashThread?.quitSafely(); crashThread = null
        callbackHandler = null
    }

    private fun isScreenActive(): Boolean {
        val pm = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        val km = appContext.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        // The screen counts as active only when interactive and not behind the keyguard. A missing
        // KeyguardManager counts as unlocked, and a missing PowerManager as inactive.
        return pm.isInteractive && (km == null || !km.isKeyguardLocked)
    }

    private fun loadActivityConfig(): ActivityTrigger {
        val csv = settings["triggerActivities"] as? String
        // A missing or empty CSV, or one that parses to nothing, means every name in
        // ACTIVITY_NAMES.
        val activities = csv?.let(ActivityCsvParser::parseActivityCsv)?.takeIf { it.isNotEmpty() }
            ?: ActivityTrigger.ACTIVITY_NAMES
        val minConf = (settings["minimumActivityRecognitionConfidence"] as? Number)?.toInt() ?: 75
        return ActivityTrigger(activities, minConf)
    }

    // ── Dormancy management ────────────────────────────────────────────────────

    private fun cancelDormantAlarm() {
        // Without an AlarmManager there is nothing to cancel. A cancel failure is ignored.
        val am = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        runCatching { am.cancel(alarmPendingIntent.value) }
    }

    private fun ensureForegroundService(): Boolean {
        // Starting a foreground service can throw, for example under Android's background-start
        // limits. A failure returns false and leaves the engine dormant.
        if (LocationService.running || dormantWakeActive) return true
        return runCatching {
            ContextCompat.startForegroundService(
                appContext,
                Intent(appContext, LocationService::class.java)
            )
            true
        }.getOrElse { e ->
            BGGeoLogger.warn("dormant.fgs.fail", "ensureForegroundService failed: ${e.message}; falling back to dormancy", "BGGeo")
            // Fall back to dormancy and re-arm the wake alarm.
            dormant = true
            persistDormant()
            scheduleDormantWake()
            false
        }
    }
}
