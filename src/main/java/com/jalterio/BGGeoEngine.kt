package com.jalterio

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.jalterio.internal.ActivityTrigger
import com.jalterio.internal.CrashPhase
import com.jalterio.internal.CrashTracker
import com.jalterio.internal.DistractionDecision
import com.jalterio.internal.DistractionPhase
import com.jalterio.internal.DistractionTracker
import com.jalterio.internal.LocationRequestParams
import com.jalterio.internal.MotionConfig
import com.jalterio.internal.SampleBuffer
import com.jalterio.internal.ScreenState
import com.jalterio.internal.TrackingSession
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationServices
import java.text.SimpleDateFormat
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

internal object BGGeoEngine {
    /**
     * Read from broadcast receivers and other threads, so writes must be visible without locking.
     */
    @Volatile
    var initialized = false

    @Volatile
    var geofenceWakeEnabled = false

    lateinit var appContext: Context
        internal set

    /** --- Location and geofence providers --- */
    internal val fusedClient by lazy {
        LocationServices.getFusedLocationProviderClient(appContext)
    }
    private val geofencingClient by lazy { LocationServices.getGeofencingClient(appContext) }

    /** --- PendingIntents and main handler --- */
    private val cancelDormantAlarm by lazy {
        val intent = Intent(appContext, MotionGeofenceReceiver::class.java)
        // Request codes 0 and 1 keep this broadcast and the activity broadcast from replacing each
        // other. FLAG_MUTABLE lets Play services add the event data to the intent.
        PendingIntent.getBroadcast(
            appContext, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }
    internal val activityRecognitionClient by lazy {
        ActivityRecognition.getClient(appContext)
    }
    private val activityIntent by lazy {
        val intent = Intent(appContext, ActivityRecognitionReceiver::class.java)
        // Activity recognition results arrive as extras filled in by Play services, which requires
        // a mutable PendingIntent.
        PendingIntent.getBroadcast(
            appContext, 1, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }
    /**
     * All delayed work, retries and dormant completions run on the main looper, which keeps them
     * ordered with each other.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /** --- configuration and state --- */
    private val settings = HashMap<String, Any?>()
    private var odometer = 0.0
    private var odometerDelta = 0.0

    private var lastLocation: Location? = null

    private var lastRawLocation: Location? = null

    private val dormantAlarmHolder = SampleBuffer()

    private var enabled = false
    private var isMoving = false
    private var gpsMoving = false
    private var activityType = "unknown"
    private var activityConfidence = 100
    private var accumulatedDistance = 0f
    private var activityConfig: ActivityTrigger? = null
    private var activityUpdateTime = 0L
    private var pendingRunnable: Runnable? = null
    private var checkAnchorDistance = false
    private var anchorLocation: Location? = null
    private var stationaryLocation: Location? = null

    private var locationFilter: TrackingSession? = null

    internal var checkLicense: MotionConfig? = null

    /** what the location provider is currently configured to deliver */
    private var appliedRequest: LocationRequestParams? = null
    private var continuousCallback: LocationCallback? = null

    /** unique instance so postDelayed/removeCallbacks target only this task */
    private val heartbeatTask = Runnable { enterStationary() }
    private var heartbeatRunnable: Runnable? = null
    private var lastAcceptedFixTime = 0L
    private var lastRawFixTime = 0L

    /**
     * Swapped and cleared across threads. clearTrackers compares against the exact instance before
     * nulling it.
     */
    private val crashState =
        java.util.concurrent.atomic.AtomicReference<CrashTracker?>(null)

    @Volatile internal var crashThread: android.os.HandlerThread? = null

    @Volatile internal var callbackHandler: android.os.Handler? = null

    @Volatile internal var crashSamplerListener: Any? = null
    internal val dataSink = java.util.concurrent.atomic.AtomicReference<DistractionTracker?>(null)

    @Volatile internal var screenReceiver: Any? = null
    private var distractionOpen = false
    private var distractionCause = ""
    private var lastDistractionMs = 0L
    @Volatile internal var deltaDeltaSeconds: Long = 0L
    @Volatile internal var deltaCountType: String = "h"
    internal val pendingDistraction =
        java.util.concurrent.atomic.AtomicReference<DistractionDecision?>(null)

    private val movingActivities = setOf("walking", "running", "on_bicycle")

    private val pendingState = AtomicReference<Any?>(null)

    @Volatile
    private var emitEnabled = true

    private var eventEmitter: ((String, JSONObject) -> Unit)? = null

    @Volatile
    internal var headlessDispatcher: BGGeoHeadlessDispatcher? = null

    private var providerReceiver: Any? = null

    private val headlessEvents = setOf(
        "heartbeat", "motionchange", "geofence", "providerchange",
        "powersavechange", "http", "connectivitychange", "crash", "distraction"
    )

    @Volatile
    private var lastMessage: String? = null

    private val dormantAlarmIntent by lazy { createDormantWakeIntent() }
    private val alarmPendingIntent by lazy { createDormantGraceIntent() }

    @Volatile
    var dormantWakeActive = false

    @Volatile
    var dormant = false

    private var watchRunnable: Runnable? = null

    private var positionExtras: JSONObject? = null

    private var updateIntervalMs = 1000L

    private var pendingCode: Int? = null

    private var firstFix = true

    private var powerSaveReceiver: Any? = null

    /**
     * SimpleDateFormat keeps mutable parse state, so each thread gets its own instance.
     */
    private val dateFormat: ThreadLocal<SimpleDateFormat> = ThreadLocal.withInitial { createDateFormat() }

    internal fun flushHttpLogs() { BGGeoHttpStore.flushLogs() }

    internal fun onAuthorization(access: String, value: String?) {
        applyAuthorization(access, value)
    }

    internal fun emitAuthorizationFailure(status: Int) {
        emit("authorization", JSONObject().put("success", false).put("status", status))
    }

    /**
     * Only 2xx statuses count as success; the response text is passed through unchanged either
     * way.
     */
    internal fun emitHttpResult(status: Int, responseText: String) {
        emit(
            "http",
            JSONObject()
                .put("success", status in 200..299)
                .put("status", status)
                .put("responseText", responseText)
        )
    }

    /** Connectivity transitions; the payload is exactly { "connected": bool }. */
    internal fun emitConnectivity(connected: Boolean) {
        emit("connectivitychange", JSONObject().put("connected", connected))
    }

    private fun onCrashSample(
        speedTime: Double,
        speed: Double
    ) {
        // In CANDIDATE, a speed at or below 4.0 confirms the event. A speed at or above
        // minSpeedMps discards it, and anything in between keeps it as "impact". The collapse test
        // comes first, so it wins if minSpeedMps is 4.0 or lower.
        crashState.get()?.let { tracker ->
            tracker.lastSampleT = speed
            tracker.lastSpeedT = speedTime
            val decision =
                if (tracker.phase == CrashPhase.CANDIDATE) {
                    val cfg = tracker.tuning
                    when {
                        speed <= 4.0 -> {
                            tracker.phase = CrashPhase.CONFIRMED
                            tracker.buildDecision("speed-collapse")
                        }
                        speed >= cfg.minSpeedMps -> {
                            tracker.phase = CrashPhase.DISCARDED
                            tracker.reason = "kept-driving"
                            tracker.buildDecision("kept-driving")
                        }
                        else -> tracker.buildDecision("impact")
                    }
                } else {
                    // Outside CANDIDATE the phase is left unchanged. The decision only restates
                    // it, and DISCARDED reuses the reason stored when it was discarded.
                    tracker.buildDecision(
                        when (tracker.phase) {
                            CrashPhase.IDLE -> "idle"
                            CrashPhase.COLLECTING -> "collecting"
                            CrashPhase.CANDIDATE -> "impact"
                            CrashPhase.CONFIRMED -> "speed-collapse"
                            CrashPhase.DISCARDED -> tracker.reason
                        }
                    )
                }
            handleCrashState(decision)
        }
        // The same sample also feeds the distraction tracker. Both may be active at once, and each
        // is read once, so a concurrent clear is seen as null.
        dataSink.get()?.let { tracker ->
            tracker.accumA = speed
            tracker.accumB = speedTime
            handleDistraction(
                tracker.buildDecision(
                    when (tracker.phase) {
                        // COOLDOWN is reported as "idle", the same label as IDLE.
                        DistractionPhase.IDLE,
                        DistractionPhase.COOLDOWN -> "idle"
                        DistractionPhase.CANDIDATE -> "candidate"
                        DistractionPhase.EPISODE -> "episode"
                    }
                )
            )
        }
    }

    /** Screen state transitions recorded while the sink runs. */
    private fun updateScreenState(on: Boolean) {
        // The timestamp is elapsed realtime in seconds (nanoseconds / 1e9). It is monotonic and
        // unaffected by wall-clock changes.
        dataSink.get()?.let { tracker ->
            handleDistraction(
                tracker.evaluateScreenState(
                    android.os.SystemClock.elapsedRealtimeNanos() / 1e9,
                    if (on) ScreenState.ON else ScreenState.OFF
                )
            )
        }
    }

    /** Compare-and-swap so a newer subscription is not torn down by an older one. */
    private fun clearTrackers(
        cm: CrashTracker,
        dm: DistractionTracker
    ) {
        crashState.compareAndSet(cm, null)
        dataSink.compareAndSet(dm, null)
    }

    /** Heading events carry exactly { heading, accuracy, isTrue } and no timestamp. */
    internal fun emitHeading(heading: Double, accuracy: Int, trueNorth: Boolean) {
        emit(
            "heading",
            JSONObject()
                .put("heading", heading)
                .put("accuracy", accuracy)
                .put("isTrue", trueNorth)
        )
    }

    private fun updateDistractionMotion(speed: Double, stationary: Boolean) {
        dataSink.get()?.let { tracker ->
            tracker.firstSample = !stationary
            handleDistraction(
                tracker.buildDecision(
                    when (tracker.phase) {
                        DistractionPhase.IDLE,
                        DistractionPhase.COOLDOWN -> "idle"
                        DistractionPhase.CANDIDATE -> "candidate"
                        DistractionPhase.EPISODE -> "episode"
                    }
                )
            )
        }
    }

    private fun exitMoving() { enterMoving(false) }

    /** Request code of the dormant wake alarm. */
    internal val DORMANT_WAKE_REQUEST = 183

    /** Request code of the dormant grace alarm. */
    internal val DORMANT_GRACE_REQUEST = 184

    /** How long a dormant wake waits for a fix (ms). */
    internal val DORMANT_WAKE_TIMEOUT_MS = 7000L

    /** Upload backoff schedule for the dormant wake; two retries, then handoff. */
    internal val DORMANT_WAKE_BACKOFF_MS = longArrayOf(2000L, 5000L)

    /** Broadcast PendingIntents for the dormant wake and grace alarms. */
    private fun createDormantWakeIntent(): PendingIntent {
        val intent = Intent(appContext, DormantWakeReceiver::class.java)
        // Distinct request codes, 183 and 184, keep the wake and grace alarms from overwriting
        // each other. Immutable, since nothing is added to these intents.
        return PendingIntent.getBroadcast(
            appContext,
            DORMANT_WAKE_REQUEST,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun createDormantGraceIntent(): PendingIntent {
        val intent = Intent(appContext, DormantGraceReceiver::class.java)
        return PendingIntent.getBroadcast(
            appContext,
            DORMANT_GRACE_REQUEST,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** Called once the stationary geofence is registered. */
    private fun onWakeRegionArmed(@Suppress("UNUSED_PARAMETER") result: Void?) {
        BGGeoLogger.debug(
            "wake.region.arm",
            "stationary geofence armed (keepAlive=${settings["stationaryKeepAlive"] as? Boolean ?: true})",
            "BGGeo"
        )

        // Runs only while stationary. The dormant path needs both dormantOnStationary() and
        // hasBackground(). Otherwise stationaryKeepAlive decides, and it defaults to true when
        // unset or not a Boolean.
        if (!isMoving) {
            if (dormantOnStationary() && hasBackground()) {
                applyLocationRequest(0.0, false)
                scheduleDormantGrace()
            } else {
                val keepAlive = settings["stationaryKeepAlive"] as? Boolean ?: true
                if (keepAlive) applyLocationRequest(0.0, false) else releaseStationaryRegion()
            }
        }
    }

    private fun onWakeRegionFailed(e: Exception) {
        BGGeoLogger.warn("wake.region.fail", "stationary geofence FAILED: ${e.message}", "BGGeo")
        // Without the region, the stationary request is still applied. No region is released and
        // no grace alarm is scheduled.
        if (!isMoving) applyLocationRequest(0.0, false)
    }

    private fun retryUploadLater(attempt: Int, action: () -> Unit) { syncThenRun(attempt, action) }

    /** Retries the upload after 2000ms, then 5000ms; after that the queue goes to the flush job. */
    internal fun handleUploadResult(action: () -> Unit, retries: Int, success: Boolean) {
        if (success) {
            action()
        } else {
            // retries indexes the backoff table. 0 waits 2000ms, 1 waits 5000ms, and 2 is past the
            // end, so the third failure gives up.
            val backoff = DORMANT_WAKE_BACKOFF_MS.getOrNull(retries)
            if (backoff != null) {
                BGGeoLogger.debug(
                    "dormant.wake.upload.retry",
                    "dormant wake: upload retry ${retries + 1} in ${backoff}ms",
                    "BGGeo"
                )
                // The retry goes through syncThenRun with the attempt count raised by one, so the
                // next failure picks the next backoff entry.
                mainHandler.postDelayed({ retryUploadLater(retries + 1, action) }, backoff)
            } else {
                BGGeoLogger.warn(
                    "dormant.wake.upload.giveup",
                    "dormant wake: upload failed after $retries retries; handing the queue to the flush job",
                    "BGGeo"
                )
                scheduleDormantFlushJob()
                // action still runs after giving up. The caller's completion is never skipped, and
                // the queued records are left for the flush job.
                action()
            }
        }
    }

    internal fun invokeCallback(callback: (Any?) -> Unit, argument: Any?) { callback(argument) }

    internal fun invokeCallbackDeferred(callback: (Any?) -> Unit, argument: Any?) { callback(argument) }

    internal fun finishPositionRequest(
        done: java.util.concurrent.atomic.AtomicBoolean,
        callback: Array<LocationCallback?>,
        timeout: Array<Runnable?>,
        candidates: ArrayList<Location>,
        callbackResponse: BGGeoCallback,
        isCurrentPosition: Boolean,
        extras: JSONObject?,
        hasCandidates: Boolean,
        errorCode: String?,
        errorMessage: String?
    ) {
        // First caller wins, so a fix and the timeout racing each other settle the request only
        // once. The later caller neither removes updates again nor answers the callback a second
        // time.
        if (!done.compareAndSet(false, true)) return
        callback[0]?.let { fusedClient.removeLocationUpdates(it) }
        timeout[0]?.let { mainHandler.removeCallbacks(it) }
        if (hasCandidates) {
            // Location.accuracy is a radius in meters, so the smallest value is the most precise
            // fix. If hasCandidates is true but the list is empty, the caller still gets a 408.
            val best = candidates.minByOrNull { it.accuracy }
            if (best != null) {
                // A current-position result is processed with the fix's own time, not the time of
                // delivery.
                callbackResponse.success(processLocation(best, isCurrentPosition, extras, true, null, best.time))
            } else {
                callbackResponse.error("408", "Location request timed out")
            }
        } else {
            // Without a code or message from the caller, the error is reported as "0" / "Location
            // error".
            callbackResponse.error(errorCode ?: "0", errorMessage ?: "Location error")
        }
    }

    internal fun handleDormantFailure(
        done: java.util.concurrent.atomic.AtomicBoolean,
        timeout: Array<Runnable?>,
        fixOk: java.util.concurrent.atomic.AtomicBoolean,
        uploadDone: java.util.concurrent.atomic.AtomicBoolean,
        uploadTimeout: Array<Runnable?>,
        onDone: () -> Unit,
        e: Exception
    ) {
        BGGeoLogger.warn("dormant.wake.fail", "dormant wake: ${e.message}", "BGGeo")
        // Posted to the main handler so failure, fix and timeout handling all run on the same
        // thread.
        mainHandler.post { finishDormantNoFix(done, timeout, fixOk, uploadDone, uploadTimeout, onDone) }
    }

    internal fun finishDormantNoFixLater(
        done: java.util.concurrent.atomic.AtomicBoolean,
        timeout: Array<Runnable?>,
        fixOk: java.util.concurrent.atomic.AtomicBoolean,
        uploadDone: java.util.concurrent.atomic.AtomicBoolean,
        uploadTimeout: Array<Runnable?>,
        onDone: () -> Unit
    ) { handleDormantFix(done, timeout, fixOk, uploadDone, uploadTimeout, onDone, null) }

    /**
     * Fixes may arrive on another thread; they are handled on the main looper like the timeout.
     */
    private fun postDormantFix(
        done: java.util.concurrent.atomic.AtomicBoolean,
        timeout: Array<Runnable?>,
        fixOk: java.util.concurrent.atomic.AtomicBoolean,
        uploadDone: java.util.concurrent.atomic.AtomicBoolean,
        uploadTimeout: Array<Runnable?>,
        onDone: () -> Unit,
        loc: Location?
    ) { mainHandler.post { handleDormantLocation(loc, done, timeout, fixOk, uploadDone, uploadTimeout, onDone) } }

    private fun handleDormantTimeout(
        done: java.util.concurrent.atomic.AtomicBoolean,
        timeout: Array<Runnable?>,
        fixOk: java.util.concurrent.atomic.AtomicBoolean,
        uploadDone: java.util.concurrent.atomic.AtomicBoolean,
        uploadTimeout: Array<Runnable?>,
        onDone: () -> Unit
    ) {
        BGGeoLogger.warn(
            "dormant.wake.timeout",
            "dormant wake: no fix in ${DORMANT_WAKE_TIMEOUT_MS}ms",
            "BGGeo"
        )
        handleDormantFix(
            done = done,
            timeout = timeout,
            fixOk = fixOk,
            uploadDone = uploadDone,
            uploadTimeout = uploadTimeout,
            onDone = onDone,
            loc = null
        )
    }

    private fun handleDormantLocation(
        loc: Location?,
        done: java.util.concurrent.atomic.AtomicBoolean,
        timeout: Array<Runnable?>,
        fixOk: java.util.concurrent.atomic.AtomicBoolean,
        uploadDone: java.util.concurrent.atomic.AtomicBoolean,
        uploadTimeout: Array<Runnable?>,
        onDone: () -> Unit
    ) { handleDormantFix(done, timeout, fixOk, uploadDone, uploadTimeout, onDone, loc) }

    private fun finishDormantNoFix(
        done: java.util.concurrent.atomic.AtomicBoolean,
        timeout: Array<Runnable?>,
        fixOk: java.util.concurrent.atomic.AtomicBoolean,
        uploadDone: java.util.concurrent.atomic.AtomicBoolean,
        uploadTimeout: Array<Runnable?>,
        onDone: () -> Unit
    ) {
        handleDormantFix(done, timeout, fixOk, uploadDone, uploadTimeout, onDone, null)
    }

    private fun handleDormantFix(
        done: java.util.concurrent.atomic.AtomicBoolean,
        timeout: Array<Runnable?>,
        fixOk: java.util.concurrent.atomic.AtomicBoolean,
        uploadDone: java.util.concurrent.atomic.AtomicBoolean,
        uploadTimeout: Array<Runnable?>,
        onDone: () -> Unit,
        loc: Location?
    ) {
        // The timeout, a provider failure and a delivered fix all end here. Only the first of them
        // processes anything, and it removes the pending timeout so that cannot run afterwards.
        if (!done.compareAndSet(false, true)) return
        timeout[0]?.let { mainHandler.removeCallbacks(it) }
        // Without a fix the receiver is released here, also when processing the fix throws.
        try {
            if (loc != null) {
                // Dormant fixes are stamped with the wall-clock time of processing and tagged
                // dormantWake, then emitted as both a location and a heartbeat.
                val locJson = processLocation(
                    loc,
                    true,
                    JSONObject().put("dormantWake", true),
                    false,
                    "heartbeat",
                    System.currentTimeMillis()
                )
                emit("location", locJson)
                emit("heartbeat", JSONObject().put("location", locJson))
                BGGeoLogger.info("dormant.wake.fix", "dormant wake: fix accuracy=${loc.accuracy}", "BGGeo")
                fixOk.set(true)
                // With a fix, onDone waits for the upload. uploadDone lets it run only once,
                // whether it is reached through the upload path or through the window timeout.
                syncThenRun(0) { postRunOnce(uploadDone, uploadTimeout, onDone) }
                // The geofence is added only after the fix has been emitted and the upload
                // started, and only while still stationary.
                if (geofenceWakeEnabled && !isMoving) addStationaryGeofence(loc)
            }
        } finally {
            // If fixOk was never set, this also covers processLocation or emit throwing before the
            // upload was queued.
            if (!fixOk.get()) runOnce(uploadDone, uploadTimeout, onDone)
        }
    }

    private fun runOnce(
        state: java.util.concurrent.atomic.AtomicBoolean,
        timeout: Array<Runnable?>,
        action: () -> Unit
    ) {
        // The guard is shared by all paths, so action runs once. Removing the timeout keeps it
        // from firing after completion.
        if (!state.compareAndSet(false, true)) return
        timeout[0]?.let { mainHandler.removeCallbacks(it) }
        action()
    }

    private fun onWindowEnd(
        done: java.util.concurrent.atomic.AtomicBoolean,
        timeout: Array<Runnable?>,
        onDone: () -> Unit
    ) {
        // Only logged when the window ends before the work finished. runOnce still ignores the
        // call if it already completed.
        if (!done.get()) {
            BGGeoLogger.debug(
                "dormant.wake.window",
                "dormant wake: window over, releasing the receiver",
                "BGGeo"
            )
        }
        runOnce(done, timeout, onDone)
    }

    private fun postRunOnce(
        done: java.util.concurrent.atomic.AtomicBoolean,
        timeout: Array<Runnable?>,
        action: () -> Unit
    ) { mainHandler.post { runOnceOnMain(done, timeout, action) } }

    private fun runOnceOnMain(
        done: java.util.concurrent.atomic.AtomicBoolean,
        timeout: Array<Runnable?>,
        action: () -> Unit
    ) { runOnce(done, timeout, action) }

    private fun releasePlayer(player: android.media.MediaPlayer) { player.release() }
}
