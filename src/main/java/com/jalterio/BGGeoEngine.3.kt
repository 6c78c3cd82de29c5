package com.jalterio

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.jalterio.internal.ActivityTrigger
import com.jalterio.internal.CrashTracker
import com.jalterio.internal.KeyFormatter
import com.jalterio.internal.LocationRequestParams
import com.jalterio.internal.SampleBuffer
import com.jalterio.internal.TrackingSession
import org.json.JSONObject
import java.util.Date
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs

object BGGeoEngine {
    @Volatile
    var trackingEnabled: Boolean = false

    // ============================================================================
    // Lifecycle
    // ============================================================================

    /** Dormant flag, persisted under the "dormant" preference key. */
    @Volatile
    var sendLocationOnFix = false

    @SuppressLint("StaticFieldLeak")
    lateinit var appContext: Context
    val alarmIntentLazy = lazy { createAlarmPendingIntent() }

    val mainHandler = Handler(Looper.getMainLooper())

    // ============================================================================
    // Settings & State
    // ============================================================================

    val settings = HashMap<String, Any?>()

    var odometer: Double = 0.0
    var savedOdometer: Double = 0.0
    var lastLocation: Location? = null
    var previousLocation: Location? = null

    val sampleBuffer = SampleBuffer()

    var isMoving = false
    var isRunning = false

    var activityType: String = "unknown"
    var activityConfidence: Int = 100

    var sensorPrecision: Float = 0f

    var activityTrigger: ActivityTrigger? = null

    var lastActivityUpdate: Long = 0L

    var pendingRunnable: Runnable? = null
    var anchorFix: Location? = null
    var trackingSession: TrackingSession? = null
    var appliedRequest: LocationRequestParams? = null

    var stationaryFix: Location? = null
    var continuousCallback: BGGeoEngine.StartContinuousCallback? = null
    var heartbeatRunnable: BGGeoEngine.StartHeartbeatRunnable? = null
    var lastAcceptedFixTime: Long = 0L
    var lastRawFixTime: Long = 0L

    val crashState = AtomicReference<CrashTracker?>(null)

    // Distraction enrichment
    @Volatile
    var deltaDeltaSeconds: Long = 0L
    @Volatile
    var deltaCountType: String = "h"
    val pendingDistraction = AtomicReference<JSONObject?>(null)
    val compass = AtomicReference<BGGeoCompass?>(null)
    /** Host-supplied headless handler resolved from the
     * `com.jalterio.HEADLESS_DISPATCHER` metadata class name; cached once resolved. */
    @Volatile
    var headlessDispatcher: BGGeoHeadlessDispatcher? = null

    val activityIntentLazy = lazy { createActivityPendingIntent() }

    // Set when the moving state is entered while dormant
    @Volatile
    var dormant2 = false

    val threadDateFormat =
        ThreadLocal.withInitial(::createDateFormat)

    fun startHeartbeat() {
        // Remove the previous heartbeat first so a restart never leaves two heartbeat loops posted
        // on the main handler.
        heartbeatRunnable?.let { mainHandler.removeCallbacks(it) }
        heartbeatRunnable = null

        val interval = (settings["heartbeatInterval"] as? Number)?.toDouble() ?: 60.0
        BGGeoLogger.info("heartbeat.start", "startHeartbeat: ${interval}s", "BGGeo")
        // A zero or negative interval turns the heartbeat off, with the old runnable already
        // removed. A missing setting means 60 s.
        if (interval <= 0) return

        // Fractional seconds are kept, e.g. 90.5 s becomes 90500 ms.
        val intervalMs = (interval * 1000).toLong()
        heartbeatRunnable = StartHeartbeatRunnable(intervalMs)
        mainHandler.postDelayed(heartbeatRunnable!!, intervalMs)
    }

    fun persistDormant() {
        appContext.getSharedPreferences("com.jalterio.prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("dormant", sendLocationOnFix).apply()
    }

    // ============================================================================
    // Headless dispatch
    // ============================================================================

    /** Deliver one event to the host app's registered [BGGeoHeadlessDispatcher].
     * Without a dispatcher the event is dropped with a warning. No-op before
     * [appContext] is initialised; any failure is swallowed. */
    fun dispatchHeadless(name: String, body: JSONObject?) {
        // appContext is lateinit, and reading it before init would throw, so events sent that
        // early are dropped silently.
        if (!::appContext.isInitialized) return
        BGGeoLogger.debug("headless.dispatch", "dispatchHeadless: $name", "BGGeo")
        try {
            // Only a non-null result is cached. While no dispatcher resolves, every event repeats
            // the manifest lookup.
            val dispatcher = headlessDispatcher ?: resolveHeadlessDispatcher()?.also {
                headlessDispatcher = it
            }
            if (dispatcher != null) {
                dispatcher.dispatch(appContext, name, body)
            } else {
                BGGeoLogger.warn("headless.drop",
                    "dispatchHeadless: no dispatcher registered, dropping $name", "BGGeo")
            }
        } catch (ignored: Throwable) {
            // Best-effort: headless emission does not break the engine
        }
    }

    /** Resolve the host's headless handler from the manifest
     * `com.jalterio.HEADLESS_DISPATCHER` metadata class name. Returns null when the
     * metadata is missing or the class cannot be loaded or instantiated. */
    fun resolveHeadlessDispatcher(): BGGeoHeadlessDispatcher? {
        return try {
            val ctx = appContext
            val info = ctx.packageManager.getApplicationInfo(
                ctx.packageName, PackageManager.GET_META_DATA)
            val className = info.metaData?.getString("com.jalterio.HEADLESS_DISPATCHER")
                ?: return null
            val cls = Class.forName(className)
            // The class needs a no-argument constructor. A wrong type fails the cast, is caught,
            // and gives null.
            cls.getDeclaredConstructor().newInstance() as BGGeoHeadlessDispatcher
        } catch (ignored: Throwable) {
            null
        }
    }

    // ============================================================================
    // Dormant flush job
    // ============================================================================

    /** Schedules [DormantFlushJob] (job id 185) with a network requirement and
     * linear backoff, and logs whether scheduling succeeded. A scheduling
     * exception is reported as result -1. */
    fun scheduleDormantFlushJob() {
        val js = appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE)
            as? android.app.job.JobScheduler ?: return
        // The job id is fixed, so a new schedule call replaces a pending flush job instead of
        // queueing a second one.
        val info = android.app.job.JobInfo.Builder(
            185,
            ComponentName(appContext, DormantFlushJob::class.java)
        )
            .setRequiredNetworkType(android.app.job.JobInfo.NETWORK_TYPE_ANY)
            .setBackoffCriteria(60_000L, android.app.job.JobInfo.BACKOFF_POLICY_LINEAR)
            .build()
        val result = try {
            js.schedule(info)
        } catch (ignored: Throwable) {
            -1
        }
        if (result == android.app.job.JobScheduler.RESULT_SUCCESS) {
            BGGeoLogger.info(
                "dormant.flushjob.enqueue",
                "dormant flush job scheduled (network-constrained)", "BGGeo"
            )
        } else {
            BGGeoLogger.warn(
                "dormant.flushjob.fail",
                "dormant flush job schedule failed: $result", "BGGeo"
            )
        }
    }

    fun syncThenRun(resultCode: Int, cont: (() -> Unit)) {
        // The continuation runs through runAfterSync with the sync result and the caller's
        // resultCode.
        BGGeoHttpStore.sync(true, { given: Boolean -> runAfterSync(cont, resultCode, given) })
    }

    /**
     * Update the odometer and location state from a fix and build its payload.
     * When [emitEvent] is set, the payload is persisted once per distinct sample key.
     */
    fun processLocation(
        location: Location,
        emitEvent: Boolean = true,
        emitEventBody: JSONObject? = null,
        isSample: Boolean = false,
        motionEventOverride: String? = null,
        timestamp: Long
    ): JSONObject {
        val oldLocation = lastLocation

        // Accuracy threshold filter
        val threshold = (settings["odometerAccuracyThreshold"] as? Number)?.toDouble() ?: 0.0
        // A fix with no accuracy, or accuracy of 100 m or worse, never moves the odometer or
        // lastLocation. A threshold of 0 or less removes the extra limit. With threshold 20, a 35
        // m fix is rejected and a 15 m fix is accepted.
        val accuracyAccepted = location.hasAccuracy() && location.accuracy < 100 &&
                (threshold <= 0 || location.accuracy <= threshold)

        if (oldLocation != null && accuracyAccepted) {
            val dist = location.distanceTo(oldLocation)
            if (dist > 0) {
                odometer += dist
                // Writes happen only after 25 m of change since the last save. With 1000 m saved,
                // 1024.9 m writes nothing and 1025 m writes.
                if (abs(odometer - savedOdometer) >= 25.0) {
                    persistOdometer()
                }
            }
        }

        if (accuracyAccepted) {
            lastLocation = location
        }

        // Unlike lastLocation, this takes every fix, including rejected ones, and feeds the
        // motionchange payload and request speed.
        previousLocation = location

        compass.get()?.updateLocation(location)

        // Check if distraction enrichment is pending (consumed only if fix persisted)
        val distractionRef = pendingDistraction
        // The enrichment is captured before the payload is built, so that the later
        // compare-and-set clears only this object. One swapped in meanwhile by another thread
        // survives for the next fix.
        val enrichment = distractionRef.get()

        val body = buildLocationPayload(location, emitEventBody, isSample, motionEventOverride, timestamp)

        var persisted = false
        if (emitEvent) {
            val emitEventBodyStr = emitEventBody?.toString()
            val sampleKey = KeyFormatter.buildKey(
                timestamp, isSample, motionEventOverride, emitEventBodyStr
            )
            // Remember the last 8 sample keys so a repeated sample is not persisted twice
            val buf = sampleBuffer.samples
            // The key combines timestamp, sample flag, event override and extras. Only the last 8
            // keys are kept, so a repeat older than 8 distinct keys is persisted again.
            if (!buf.contains(sampleKey)) {
                buf.addLast(sampleKey)
                if (buf.size > 8) buf.removeFirst()

                // The payload is built even when it is a duplicate and not persisted. The caller
                // still gets it back.
                BGGeoHttpStore.persist(body)
                persisted = true
            }
        }

        // Consume enrichment only after fix was persisted (CAS ensures thread-safe clear)
        if (persisted && enrichment != null) {
            distractionRef.compareAndSet(enrichment, null)
        }

        return body
    }

    fun persistOdometer() {
        savedOdometer = odometer
        // Stored as a Float, so large distances lose precision on reload. savedOdometer keeps the
        // exact Double that was written.
        appContext.getSharedPreferences("com.jalterio.prefs", Context.MODE_PRIVATE)
            .edit().putFloat("odometer", odometer.toFloat()).apply()
    }

    /** Build the event payload JSON from specified coordinates. */
    fun buildLocationPayload(
        location: Location,
        extras: JSONObject?,
        isSample: Boolean,
        motionEventOverride: String?,
        timestamp: Long
    ): JSONObject {
        val coords = JSONObject().apply {
            put("latitude", location.latitude)
            put("longitude", location.longitude)
            // A missing accuracy, speed or heading is reported as -1. A missing altitude is
            // reported as 0.0 instead.
            put("accuracy", if (location.hasAccuracy()) location.accuracy.toDouble() else -1.0)
            put("altitude", if (location.hasAltitude()) location.altitude else 0.0)
            put("speed", if (location.hasSpeed()) location.speed.toDouble() else -1.0)
            put("heading", if (location.hasBearing()) location.bearing.toDouble() else -1.0)
            // The vertical, speed and heading accuracy getters exist only from API 26, so older
            // devices omit these keys entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                put(
                    "altitude_accuracy",
                    if (location.hasVerticalAccuracy()) location.verticalAccuracyMeters.toDouble() else -1.0
                )
                put(
                    "speed_accuracy",
                    if (location.hasSpeedAccuracy()) location.speedAccuracyMetersPerSecond.toDouble() else -1.0
                )
                put(
                    "heading_accuracy",
                    if (location.hasBearingAccuracy()) location.bearingAccuracyDegrees.toDouble() else -1.0
                )
            }
        }

        val battery = JSONObject()
        // Passing a null receiver only reads the sticky battery broadcast and registers nothing.
        val batteryIntent = appContext.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        if (batteryIntent != null) {
            val level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            val status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // The level is a 0–1 fraction, e.g. 45 of 100 gives 0.45. It is -1 when unknown.
            val batteryLevel = if (level >= 0 && scale > 0) level.toDouble() / scale else -1.0
            val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL
            battery.put("is_charging", isCharging)
            battery.put("level", batteryLevel)
        } else {
            battery.put("is_charging", false)
            battery.put("level", -1.0)
        }

        val body = JSONObject().apply {
            // Each thread gets its own formatter, so concurrent callers never share one instance.
            put("timestamp", threadDateFormat.get().format(Date(timestamp)))
            put("odometer", odometer)
            put("coords", coords)
            // While isRunning is set, is_moving is sent as JSON null rather than true or false.
            put("is_moving", if (isRunning) JSONObject.NULL else isMoving)
            // A fresh UUID is made per build, so the same fix built twice differs here.
            // Deduplication uses the sample key for that reason.
            put("uuid", UUID.randomUUID().toString())

            put("activity", JSONObject().apply {
                put("type", activityType)
                put("confidence", activityConfidence)
            })

            put("battery", battery)

            val extrasObj = JSONObject()
            (settings["extras"] as? Map<*, *>)?.forEach { (k, v) ->
                if (k is String) extrasObj.put(k, JSONObject.wrap(v) ?: JSONObject.NULL)
            }
            // Later puts win: per-call extras override settings extras with the same key, and
            // distraction fields override both.
            extras?.let { ext ->
                ext.keys().asSequence().forEach { k -> extrasObj.put(k, ext[k]) }
            }
            // A pending distraction object replaces the dds/ddc pair. That pair is added only when
            // none is pending and dds is non-zero.
            val de = pendingDistraction.get()
            if (de != null) {
                de.keys().asSequence().forEach { k -> extrasObj.put(k, de[k]) }
            } else if (deltaDeltaSeconds != 0L) {
                extrasObj.put("dds", deltaDeltaSeconds)
                extrasObj.put("ddc", deltaCountType)
            }
            put("extras", extrasObj)

            if (isSample) put("sample", true)
            motionEventOverride?.let { evt -> put("event", evt) }
        }

        return body
    }

    // ============================================================================
    // Exit Reason Logging
    // ============================================================================

    fun logExitReasons() {
        // getHistoricalProcessExitReasons needs API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        try {
            val am = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Pid 0 means any process. At most the 3 most recent records are logged.
            val entries = am.getHistoricalProcessExitReasons(appContext.packageName, 0, 3)
            for (entry in entries) {
                BGGeoLogger.info(
                    "service.exit.reason",
                    "prev exit: reason=${entry.reason} status=${entry.status} " +
                            "importance=${entry.importance} time=${threadDateFormat.get().format(Date(entry.timestamp))} desc=${entry.description}", "BGGeo"
                )
            }
        } catch (ignored: Throwable) {}
    }

    // ============================================================================

    /** True when fine or coarse location permission is granted. */
    fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            appContext, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
            appContext, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    // ============================================================================
    // Token refresh — applyAuthorization
    // ============================================================================

    /** Apply a new access token: update headers Map, persist, emit event. */
    fun applyAuthorization(accessToken: String, refreshToken: String?) {
        // 1. Update settings["headers"] with Bearer token
        val headersRaw = settings["headers"] as? Map<String, Any?>
        // The stored map is copied before editing, so a map held elsewhere is not mutated. A
        // non-map value is replaced by a fresh map holding only Authorization.
        val headers = if (headersRaw != null) HashMap(headersRaw) else HashMap<String, Any?>()
        headers["Authorization"] = "Bearer $accessToken"
        settings["headers"] = headers

        // 2. Update refresh_token if provided
        if (refreshToken != null) {
            // A null refresh token leaves the stored one unchanged.
            settings["refreshToken"] = refreshToken
        }

        // 3. Also update settings["authorization"] if present
        val authRaw = settings["authorization"] as? Map<String, Any?>
        // The authorization block is updated only when it already exists. It is never created
        // here.
        if (authRaw != null) {
            val auth = HashMap(authRaw)
            auth["accessToken"] = accessToken
            if (refreshToken != null) {
                auth["refreshToken"] = refreshToken
            }
            settings["authorization"] = auth
        }

        // 4. Persist
        persistAuthorization()

        // 5. Fire "authorization" event
        emit(
            "authorization",
            JSONObject()
                .put("success", true)
                .put("accessToken", accessToken)
                .put("refreshToken", refreshToken ?: JSONObject.NULL)
        )

    }

    /** Enter MOVING state. [probe] is stored in [isRunning], which reports
     * `is_moving` as null in location payloads. While dormant the transition
     * is declined when a foreground service may not be started.
     */
    fun enterMoving(probe: Boolean) {
        // The activity update is stale when none has arrived or the last one is 90 s old or more.
        // This is the exact negation of fresh below.
        val frozen = lastActivityUpdate <= 0L ||
            SystemClock.elapsedRealtime() - lastActivityUpdate >= 90_000L
        BGGeoLogger.info(
            "motion.moving",
            "enterMoving (arFresh=${!frozen} probe=$probe)", "BGGeo"
        )

        // Captured before leaveDormant runs, so it reflects the state on entry.
        val wasDormant = sendLocationOnFix
        // A refused transition returns before touching isMoving, the alarm or any location
        // request.
        if (wasDormant && !canStartFgs()) {
            // Stay parked: no foreground service may be started from here.
            pendingRunnable = null
            BGGeoLogger.warn(
                "dormant.moving.deferred",
                "enterMoving: FGS start refused while dormant; staying parked", "BGGeo"
            )
            return
        }

        cancelDormantAlarm()

        // Mark that this moving session was entered from dormancy.
        if (wasDormant) dormant2 = true

        leaveDormant()

        isMoving = true
        isRunning = probe

        // Any pending callback is cancelled so it cannot fire after the switch to moving.
        pendingRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingRunnable = null

        // Reset the activity type unless a recent activity update is cached.
        val fresh = lastActivityUpdate > 0L &&
            SystemClock.elapsedRealtime() - lastActivityUpdate < 90_000L
        if (!fresh) {
            activityType = "unknown"
        }

        stationaryFix = null
        clearAnchor()

        startStationaryWatch()

        // Apply the location request for the current speed, then emit
        // 'motionchange' with the latest fix.
        val fix = previousLocation
        // With no previous fix the request is applied for speed 0.
        applyLocationRequest(fix?.speed?.toDouble() ?: 0.0, true)

        armCrashDetection()

        playDebugSound("debug_motionchange_true")

        emit("motionchange", JSONObject().apply {
            put("isMoving", isMoving)
            val current = previousLocation
            if (current != null) {
                // The fix's own time is used as the payload timestamp, not the current time.
                put("location", buildLocationPayload(current, null, false, "motionchange", current.time))
            }
        })
    }

}
