/*
 * Runs a background location-tracking engine as one process-wide object. Settings live in a map
 * persisted as JSON. Fused-location fixes enter through onLocationUpdate, pass a per-axis
 * smoothing filter and drive a moving/stationary state machine. They leave through
 * processLocation, which updates the odometer, builds a JSON payload and hands it to
 * BGGeoHttpStore before emit passes it to the host or the headless dispatcher. When motion stops,
 * a stop countdown leads to enterStationary, which arms an exit geofence around the stop point
 * and, with dormantOnStationary, a grace alarm that can park the engine until an RTC wake alarm
 * runs takeDormantFix. While moving, an accelerometer listener on its own HandlerThread feeds
 * crash and distraction trackers; timers and location callbacks run on the main looper, and init
 * must run first because most members read appContext and settings.
 */
package com.jalterio

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.media.MediaPlayer
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.jalterio.internal.AccelSample
import com.jalterio.internal.AdaptiveFilter
import com.jalterio.internal.ActivityTrigger
import com.jalterio.internal.CrashDecision
import com.jalterio.internal.CrashPhase
import com.jalterio.internal.CrashTracker
import com.jalterio.internal.DistractionDecision
import com.jalterio.internal.DistractionPhase
import com.jalterio.internal.DistractionTracker
import com.jalterio.internal.EpisodeTuning
import com.jalterio.internal.FilterResult
import com.jalterio.internal.GpsSample
import com.jalterio.internal.ImpactTuning
import com.jalterio.internal.KeyFormatter
import com.jalterio.internal.LocationAccuracy
import com.jalterio.internal.LocationRequestParams
import com.jalterio.internal.MotionConfig
import com.jalterio.internal.parseActivityCsv
import com.jalterio.internal.SampleBuffer
import com.jalterio.internal.ScreenState
import com.jalterio.internal.SmoothingTuning
import com.jalterio.internal.TrackingPolicy
import com.jalterio.internal.TrackingSession
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tracking engine singleton: configuration, HTTP store, tracking lifecycle
 * and dormancy. Events reach the host through [eventEmitter].
 */
object BGGeoEngine {

    // ---------- callbacks the host fulfils ----------
    /** host registers a callback here to receive engine events. */
    var eventEmitter: ((event: String, data: JSONObject) -> Unit)? = null

    /** Host-supplied headless handler resolved from the
     * `com.jalterio.HEADLESS_DISPATCHER` metadata class name; cached once resolved. */
    @Volatile
    internal var headlessDispatcher: BGGeoHeadlessDispatcher? = null

    /**
     * Read only by handleDormantFix: when true and the engine is not moving, a successful
     * dormant-wake fix also re-arms the stationary exit geofence around that fix.
     */
    @Volatile
    var geofenceWakeEnabled = false

    /**
     * Set once by init from the application context; members that guard with isInitialized
     * tolerate an earlier call, while the others would throw if called before init.
     */
    lateinit var appContext: Context
        internal set

    /** --- Location and geofence providers --- */
    internal val fusedClient by lazy {
        // Created on first use, so appContext must already be set by then; the same client serves
        // continuous updates, single-position requests and dormant-wake fixes.
        LocationServices.getFusedLocationProviderClient(appContext)
    }
    private val geofencingClient by lazy { LocationServices.getGeofencingClient(appContext) }

    /** --- PendingIntents and main handler --- */
    private val geofencePendingIntent by lazy {
        // The same PendingIntent adds the stationary geofence and removes geofences, so
        // removeAllGeofences drops every geofence registered through it; it is mutable because the
        // geofencing service fills the transition data into the broadcast.
        val intent = Intent(appContext, MotionGeofenceReceiver::class.java)
        PendingIntent.getBroadcast(
            appContext, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }
    /**
     * Activity-recognition client; startActivityUpdates registers activityIntent with it and
     * stopTracking removes that same intent.
     */
    internal val activityRecognitionClient by lazy {
        ActivityRecognition.getClient(appContext)
    }
    private val activityIntent by lazy {
        // Request code 1 and a separate receiver class keep this broadcast apart from the geofence
        // broadcast; the same instance must be passed to removeActivityUpdates for the removal to
        // match.
        val intent = Intent(appContext, ActivityRecognitionReceiver::class.java)
        PendingIntent.getBroadcast(
            appContext, 1, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }
    /**
     * All engine timers (stop timeout, heartbeat, watch, motion trigger delay, position and
     * dormant timeouts) post here, so they run serialized with the location callbacks, which are
     * also delivered on the main looper.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /** --- configuration and state --- */
    val settings = HashMap<String, Any?>()

    private const val PREFS_CONFIG_KEY = "config"

    /**
     * Metres travelled, restored from the "odometer" preference in init and reset only by
     * setOdometer.
     */
    private var odometer = 0.0
    /**
     * Last value written to preferences; processLocation compares against it so a write happens
     * only after 25 m of change.
     */
    private var savedOdometer = 0.0
    fun currentOdometer(): Double = odometer

    /**
     * Last fix whose accuracy passed the odometer check; odometer distance is measured from it,
     * and setOdometer clears it so the next fix starts a new leg without adding distance.
     */
    private var lastLocation: Location? = null

    // Anchor of the odometer accumulation.
    internal var previousLocation: Location? = null

    /**
     * Its queue holds the keys of the last eight persisted samples, which processLocation uses to
     * skip persisting a repeated sample.
     */
    internal val sampleBuffer = SampleBuffer()

    /**
     * Persisted under "enabled" by startTracking and stopTracking and restored by init, so
     * tracking resumes after a process restart.
     */
    private var enabled = false
    val isEnabled: Boolean get() = enabled
    /**
     * Changed only by enterMoving, enterStationary and onServiceStartRefused.
     */
    var isMoving = false
        private set
    /**
     * Holds the probe flag of the last enterMoving; while true, buildLocationPayload writes
     * is_moving as JSON null instead of a boolean.
     */
    private var isRunning = false
    // gpsMoving tracks whether GPS sampling is currently active.
    private var gpsMoving = false

    // Latest activity snapshot, updated by onActivityUpdate.
    var activityType = "unknown"
        private set
    /**
     * Stays 100 until the first activity update arrives.
     */
    var activityConfidence = 100
        private set
    /**
     * Metres added since the last enterStationary or stopTracking; onActivityUpdate treats 4 m or
     * less as not having moved.
     */
    private var accumulatedDistance = 0f
    // Speed of the last accepted fix.
    private var lastSpeed = 0f
    /**
     * Cached trigger list and confidence threshold; startActivityUpdates rebuilds it, and the
     * activity handlers load it on demand when it is still null.
     */
    private var activityConfig: ActivityTrigger? = null
    /**
     * elapsedRealtime of the last activity update, 0 when none; an update younger than 90 s counts
     * as fresh in enterMoving and onLocationUpdate.
     */
    private var activityUpdateTime = 0L
    /**
     * Delayed motion trigger posted by onActivityUpdate; it is cancelled when a non-moving
     * activity arrives, when enterMoving runs and in stopTracking.
     */
    private var pendingRunnable: Runnable? = null

    // True while the stop countdown is armed.
    private var checkAnchorDistance = false

    // Position captured when the stop countdown was armed.
    private var anchorLocation: Location? = null
    /**
     * Fix captured by enterStationary and cleared by enterMoving; while set and not moving, raw
     * fixes beyond the stationary radius wake the engine, and onServiceStart treats null as "no
     * parked stop recorded".
     */
    private var stationaryLocation: Location? = null

    // Created lazily from the settings on the first filtered fix.
    private var locationFilter: TrackingSession? = null

    /**
     * Built once from settings by applyLocationRequest and reused afterwards; startTracking clears
     * it so the next request reads the settings again.
     */
    private var motionConfig: MotionConfig? = null

    /** what the location provider is currently configured to deliver */
    private var appliedRequest: LocationRequestParams? = null
    // Callback registered by startContinuous().
    private var continuousCallback: LocationCallback? = null

    // ── Continuous location updates ───────────────────────────────────────────────
    /** unique instance so postDelayed/removeCallbacks target only this task */
    private val stopTimeoutTask = Runnable {
        // The flag is cleared before enterStationary so a later call to armStopCountdown can arm a
        // fresh countdown.
        checkAnchorDistance = false
        // Runs on the main handler stopTimeout minutes after armStopCountdown, unless
        // clearMotionState removed it first.
        enterStationary()
    }
    /**
     * The current StartHeartbeatRunnable; each run checks identity against this field, so
     * replacing or nulling it ends the old loop.
     */
    private var heartbeatRunnable: Runnable? = null

    // Separate clocks: raw = last fix off the client, accepted = last fix accepted.
    private var lastAcceptedFixTime = 0L
    private var lastRawFixTime = 0L

    /**
     * Written on the main thread by startCrashSampler and read on the sampler thread; the atomic
     * reference lets clearTrackers clear it only when it still holds the same tracker.
     */
    private val crashState = AtomicReference<CrashTracker?>(null)

    /**
     * Thread named "bgeo-crash" that receives accelerometer events and runs all tracker work;
     * teardownSensors quits it.
     */
    @Volatile internal var crashThread: HandlerThread? = null

    /**
     * Handler on crashThread; while null, speed samples and activity motion updates are not posted
     * to the trackers.
     */
    @Volatile internal var callbackHandler: Handler? = null

    @Volatile internal var crashSamplerListener: SensorEventListener? = null
    internal val distractionState = AtomicReference<DistractionTracker?>(null)

    /**
     * Screen broadcast receiver registered by startCrashSampler when distraction detection is on;
     * teardownSensors unregisters it.
     */
    @Volatile internal var screenReceiver: BroadcastReceiver? = null
    /**
     * True from the first EPISODE decision until the CLOSED decision, so the episode start is
     * recorded once per episode.
     */
    private var distractionOpen = false
    /**
     * Together with lastGateLogMs, throttles the distraction debug log to reason changes that come
     * at least one second after the previous logged one.
     */
    private var lastGateReason = ""
    private var lastGateLogMs = 0L
    // Distraction enrichment
    @Volatile internal var openEpisodeStartSec: Long = 0L
    /**
     * Cause of the open episode; buildLocationPayload writes it as "ddc" while openEpisodeStartSec
     * is non-zero.
     */
    @Volatile internal var openEpisodeCause: String = "h"
    /**
     * Summary of the last closed episode (dds, ddc, ddd), merged into the extras of every payload
     * until processLocation persists a fix.
     */
    internal val pendingDistraction = AtomicReference<JSONObject?>(null)

    /** the single compass sampler instance. */
    private val compass = AtomicReference<BGGeoCompass?>(null)

    /**
     * App-lifecycle flag. A change is forwarded to the shared [BGGeoCompass].
     */
    @Volatile var appForeground: Boolean = true
        set(value) {
            // The logger's debounced drain follows the same flag.
            BGGeoLogger.foreground = value
            // The logger flag is forwarded on every write, but the compass only hears about a real
            // change.
            if (field == value) return
            field = value
            compass.get()?.setForeground(value)
        }

    /**
     * Activities that count as moving for the distraction tracker (with confidence 66 or more);
     * this set is separate from the configured trigger activities.
     */
    private val movingActivities = setOf("walking", "running", "on_bicycle")

    /**
     * Receiver for location provider changes, created once in init.
     */
    private var providerReceiver: BroadcastReceiver? = null
    /**
     * Receiver for power-save mode changes, created once in init.
     */
    private var powerSaveReceiver: BroadcastReceiver? = null

    // Events still delivered when no emitter is registered.
    private val headlessEvents = setOf(
        "heartbeat", "motionchange", "geofence", "providerchange",
        "powersavechange", "http", "connectivitychange", "crash", "distraction"
    )

    // ---------- internal state ----------
    /** License failure code; null while the license is valid. */
    @Volatile private var licenseError: String? = null

    /** license failure code, or null when valid. */
    fun licenseErrorCode(): String? = licenseError

    /** Dormant flag, persisted under the "dormant" preference key. */
    @Volatile
    internal var isDormant = false
        /**
         * Persisted under "dormant" by persistDormant and restored by init, so a process started
         * by an alarm knows the engine was parked.
         */
        private set

    // Set when the moving state is entered while dormant; when set, the next accepted location is
    // tagged with dormantExit.
    @Volatile
    private var dormantExitPending = false

    /**
     * While true, ensureForegroundService reports success without starting anything;
     * onServiceStart clears it.
     */
    @Volatile
    var dormantWakeActive = false

    @Volatile
    var serviceStarted = false

    /**
     * Set by requestForegroundServiceFromReceiver once the start call did not throw.
     */
    @Volatile
    var serviceStartRequested = false

    /**
     * onServiceStartRefused clears this flag.
     */
    @Volatile private var wakeInFlight: Boolean = false

    /**
     * Both alarm PendingIntents are built lazily, so appContext must be set before the first
     * schedule or cancel.
     */
    private val dormantWakeIntent by lazy { createDormantWakeIntent() }
    private val dormantGraceIntent by lazy { createDormantGraceIntent() }

    /**
     * Fixed job id: rescheduling with it replaces a pending flush job, and leaveDormant cancels by
     * the same id.
     */
    internal const val DORMANT_JOB_ID = 185

    /**
     * The current WatchRunnable; each run checks identity against it, so stopWatch or a new
     * startWatch ends the old loop.
     */
    private var watchRunnable: Runnable? = null
    private var watchExtras: JSONObject? = null
    /**
     * Delay between watch ticks in ms, at least 1; set by startWatch.
     */
    private var watchIntervalMs = 1000L
    private var watchAccuracy: Int? = null
    /**
     * Watch options; stopWatch resets them to null, null and true.
     */
    private var watchPersist = true

    /**
     * SimpleDateFormat is not thread-safe, and payloads are built on both the main and the sampler
     * threads, so each thread gets its own instance.
     */
    private val threadDateFormat: ThreadLocal<SimpleDateFormat> = ThreadLocal.withInitial { createUtcDateFormat() }
    /**
     * Wired in init as the logger's flush request.
     */
    internal fun flushHttpLogs() { BGGeoHttpStore.flushLogs() }

    /**
     * Entry point for a refreshed token; applyAuthorization updates the headers, persists the
     * settings and emits the event.
     */
    internal fun onAuthorization(access: String, value: String?) {
        applyAuthorization(access, value)
    }

    /**
     * Wired in init as the store's refresh-failure callback; the event carries only the HTTP
     * status.
     */
    internal fun emitAuthorizationFailure(status: Int) {
        emit("authorization", JSONObject().put("success", false).put("status", status))
    }

    /**
     * success is true only for 2xx: status 204 gives true, 302 or 401 gives false.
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

    /**
     * Runs on the sampler thread, posted by onLocationUpdate with a GPS speed in m/s and a time in
     * seconds on the elapsedRealtimeNanos clock; it stores the speed on each attached tracker and
     * lets the crash tracker settle a pending impact by what the car did afterwards.
     */
    private fun onCrashSample(
        speedTime: Double,
        speed: Double
    ) {
        crashState.get()?.let { tracker ->
            tracker.lastSpeedMps = speed
            tracker.lastSpeedT = speedTime
            val decision =
                if (tracker.phase == CrashPhase.CANDIDATE) {
                    val cfg = tracker.tuning
                    when {
                        // Speed collapse confirms the candidate: a candidate at 15 m/s followed by
                        // a fix at 2.5 m/s becomes CONFIRMED, and handleCrashState then resets the
                        // tracker and emits "crash".
                        speed <= 4.0 -> {
                            tracker.phase = CrashPhase.CONFIRMED
                            tracker.buildDecision("speed-collapse")
                        }
                        // Still at or above the crash minimum speed (11.11 m/s by default) means
                        // the car kept going, so the candidate is discarded; a speed between 4 m/s
                        // and that minimum leaves it pending.
                        speed >= cfg.minSpeedMps -> {
                            tracker.phase = CrashPhase.DISCARDED
                            tracker.reason = "kept-driving"
                            tracker.buildDecision("kept-driving")
                        }
                        else -> tracker.buildDecision("impact")
                    }
                } else {
                    // Outside CANDIDATE the decision only restates the current phase;
                    // handleCrashState acts on CONFIRMED and DISCARDED and ignores the rest.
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
        // The distraction tracker gets the same speed and a fresh decision labelled with its
        // current phase.
        distractionState.get()?.let { tracker ->
            tracker.lastSpeedMps = speed
            tracker.lastSpeedT = speedTime
            handleDistraction(
                tracker.buildDecision(
                    when (tracker.phase) {
                        // CLOSED is reported as "idle", the same label as IDLE.
                        DistractionPhase.IDLE,
                        DistractionPhase.CLOSED -> "idle"
                        DistractionPhase.CANDIDATE -> "candidate"
                        DistractionPhase.EPISODE -> "episode"
                    }
                )
            )
        }
    }

    /** Screen state transitions recorded while the sink runs. */
    private fun updateScreenState(on: Boolean) {
        // Runs on the sampler thread; the timestamp uses the same seconds-based
        // elapsedRealtimeNanos clock as the speed samples.
        distractionState.get()?.let { tracker ->
            handleDistraction(
                tracker.evaluateScreenState(
                    SystemClock.elapsedRealtimeNanos() / 1e9,
                    if (on) ScreenState.ON else ScreenState.OFF
                )
            )
        }
    }

    /** Compare-and-swap so a newer subscription is not torn down by an older one. */
    private fun clearTrackers(
        cm: CrashTracker?,
        dm: DistractionTracker?
    ) {
        // Only clears a slot that still holds the tracker captured when teardown was posted; if
        // startCrashSampler installed new trackers in between, they survive.
        crashState.compareAndSet(cm, null)
        distractionState.compareAndSet(dm, null)
    }

    /** Heading events carry exactly { heading, accuracy, isTrue } and no timestamp. */
    internal fun emitHeading(heading: Double, accuracy: Int, trueNorth: Boolean) {
        // Emitted for every compass reading delivered by BGGeoCompass.
        emit(
            "heading",
            JSONObject()
                .put("heading", heading)
                .put("accuracy", accuracy)
                .put("isTrue", trueNorth)
        )
    }

    /**
     * Posted to the sampler thread by onActivityUpdate; stores whether the activity counts as
     * moving and hands a phase-labelled decision to handleDistraction.
     */
    private fun updateDistractionMotion(timestamp: Double, stationary: Boolean) {
        distractionState.get()?.let { tracker ->
            tracker.activityMoving = !stationary
            handleDistraction(
                tracker.buildDecision(
                    when (tracker.phase) {
                        DistractionPhase.IDLE,
                        DistractionPhase.CLOSED -> "idle"
                        DistractionPhase.CANDIDATE -> "candidate"
                        DistractionPhase.EPISODE -> "episode"
                    }
                )
            )
        }
    }

    /**
     * Enters the moving state with probe false; onActivityUpdate posts it after the motion trigger
     * delay.
     */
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
        // Request code 183 and its own receiver class keep this alarm apart from the grace alarm,
        // so each can be cancelled alone; immutable because nothing is filled into the broadcast.
        val intent = Intent(appContext, DormantWakeReceiver::class.java)
        return PendingIntent.getBroadcast(
            appContext,
            DORMANT_WAKE_REQUEST,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Request code 184; cancelDormantGrace and scheduleDormantGrace rely on getting this same
     * instance back.
     */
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
        // Success listener of addStationaryGeofence; it also picks what keeps running while
        // parked.
        BGGeoLogger.debug(
            "wake.region.arm",
            "stationary geofence armed (keepAlive=${settings["stationaryKeepAlive"] as? Boolean ?: true})",
            "BGGeo"
        )

        // If movement resumed before the geofence was armed, the moving request stays as it is.
        if (!isMoving) {
            // Dormancy needs both the setting and background location permission: the low-power
            // stationary request runs until the grace alarm decides.
            if (dormantOnStationary() && hasBackground()) {
                applyLocationRequest(0.0, false)
                scheduleDormantGrace()
            } else {
                val keepAlive = settings["stationaryKeepAlive"] as? Boolean ?: true
                // Without dormancy, keepAlive true keeps the stationary location request; false
                // removes the geofences registered through geofencePendingIntent.
                if (keepAlive) applyLocationRequest(0.0, false) else removeAllGeofences()
            }
        }
    }

    /**
     * Without the geofence, the stationary location request lets onLocationUpdate notice the exit
     * by raw distance instead.
     */
    private fun onWakeRegionFailed(e: Exception) {
        BGGeoLogger.warn("wake.region.fail", "stationary geofence FAILED: ${e.message}", "BGGeo")
        if (!isMoving) applyLocationRequest(0.0, false)
    }

    /**
     * Starts the next upload attempt; attempt is the retry count handed back to
     * handleUploadResult.
     */
    private fun retryUploadLater(attempt: Int, action: () -> Unit) { syncThenRun(attempt, action) }

    /** Retries the upload after 2000ms, then 5000ms; after that the queue goes to the flush job. */
    internal fun handleUploadResult(action: () -> Unit, retries: Int, success: Boolean) {
        if (success) {
            action()
        } else {
            val backoff = DORMANT_WAKE_BACKOFF_MS.getOrNull(retries)
            if (backoff != null) {
                BGGeoLogger.debug(
                    "dormant.wake.upload.retry",
                    "dormant wake: upload retry ${retries + 1} in ${backoff}ms",
                    "BGGeo"
                )
                mainHandler.postDelayed({ retryUploadLater(retries + 1, action) }, backoff)
            } else {
                BGGeoLogger.warn(
                    "dormant.wake.upload.giveup",
                    "dormant wake: upload failed after $retries retries; handing the queue to the flush job",
                    "BGGeo"
                )
                scheduleDormantFlushJob()
                action()
            }
        }
    }

    /**
     * Calls the callback on the calling thread.
     */
    internal fun invokeCallback(callback: (Any?) -> Unit, argument: Any?) { callback(argument) }

    /**
     * Also calls the callback directly on the calling thread.
     */
    internal fun invokeCallbackDeferred(callback: (Any?) -> Unit, argument: Any?) { callback(argument) }

    /**
     * Single exit for getCurrentPosition: the done flag lets only the first of sample count,
     * timeout or permission failure answer, and the location callback and timeout are removed
     * before answering.
     */
    internal fun finishPositionRequest(
        done: java.util.concurrent.atomic.AtomicBoolean,
        callback: Array<LocationCallback?>,
        timeout: Array<Runnable?>,
        candidates: ArrayList<Location>,
        callbackResponse: BGGeoCallback,
        persist: Boolean,
        extras: JSONObject?,
        hasCandidates: Boolean,
        errorCode: String?,
        errorMessage: String?
    ) {
        if (!done.compareAndSet(false, true)) return
        callback[0]?.let { fusedClient.removeLocationUpdates(it) }
        timeout[0]?.let { mainHandler.removeCallbacks(it) }
        if (hasCandidates) {
            // Smallest accuracy radius wins: fixes with 25 m, 8 m and 14 m yield the 8 m fix.
            val best = candidates.minByOrNull { it.accuracy }
            if (best != null) {
                // Processed as a sample; it is persisted only when the caller asked for persist.
                callbackResponse.success(processLocation(best, persist, extras, true, null, best.time))
            } else {
                // Timeout with nothing collected answers with code 408.
                callbackResponse.error("408", "Location request timed out")
            }
        } else {
            callbackResponse.error(errorCode ?: "0", errorMessage ?: "Location error")
        }
    }

    /**
     * Failure listener of the dormant-wake fix request; finishing is posted to the main handler so
     * it is serialized with the timeout runnables.
     */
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
        mainHandler.post { finishDormantNoFix(done, timeout, fixOk, uploadDone, uploadTimeout, onDone) }
    }

    /**
     * Used after a SecurityException: settles the fix attempt without a location.
     */
    internal fun finishDormantNoFixLater(
        done: java.util.concurrent.atomic.AtomicBoolean,
        timeout: Array<Runnable?>,
        fixOk: java.util.concurrent.atomic.AtomicBoolean,
        uploadDone: java.util.concurrent.atomic.AtomicBoolean,
        uploadTimeout: Array<Runnable?>,
        onDone: () -> Unit
    ) { handleDormantFix(done, timeout, fixOk, uploadDone, uploadTimeout, onDone, null) }

    /**
     * Success listener of the dormant-wake fix request; the location may be null, which
     * handleDormantFix treats as no fix.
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

    /**
     * Fires DORMANT_WAKE_TIMEOUT_MS (7 s) after the request when no result has settled the
     * attempt.
     */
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

    /**
     * Main-thread step between postDormantFix and handleDormantFix.
     */
    private fun handleDormantLocation(
        loc: Location?,
        done: java.util.concurrent.atomic.AtomicBoolean,
        timeout: Array<Runnable?>,
        fixOk: java.util.concurrent.atomic.AtomicBoolean,
        uploadDone: java.util.concurrent.atomic.AtomicBoolean,
        uploadTimeout: Array<Runnable?>,
        onDone: () -> Unit
    ) { handleDormantFix(done, timeout, fixOk, uploadDone, uploadTimeout, onDone, loc) }

    /**
     * Settles the fix attempt without a location.
     */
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

    /**
     * Common end of a dormant-wake fix attempt. fixSettled lets only the first of result, failure
     * or timeout proceed; uploadDone and uploadTimeout are the wake's overall once-flag and hard
     * timeout, so finishing here ends the whole wake.
     */
    private fun handleDormantFix(
        done: java.util.concurrent.atomic.AtomicBoolean,
        timeout: Array<Runnable?>,
        fixOk: java.util.concurrent.atomic.AtomicBoolean,
        uploadDone: java.util.concurrent.atomic.AtomicBoolean,
        uploadTimeout: Array<Runnable?>,
        onDone: () -> Unit,
        loc: Location?
    ) {
        if (!done.compareAndSet(false, true)) return
        timeout[0]?.let { mainHandler.removeCallbacks(it) }
        // Without a fix the receiver is released here, also when processing the fix throws.
        try {
            if (loc != null) {
                // Persisted with dormantWake in extras, labelled "heartbeat", and stamped with the
                // current wall time rather than the fix time.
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
                // Upload with retries; when it finishes or gives up, the wake is completed once on
                // the main thread, which also cancels the 9.5 s hard timeout.
                syncThenRun(0) { postRunOnce(uploadDone, uploadTimeout, onDone) }
                // Arms the exit geofence around the new fix so a later departure is caught without
                // another alarm.
                if (geofenceWakeEnabled && !isMoving) addStationaryGeofence(loc)
            }
        } finally {
            // Without a fix, or if processing threw before fixOk was set, the wake is completed
            // here so the receiver is released.
            if (!fixOk.get()) runOnce(uploadDone, uploadTimeout, onDone)
        }
    }

    /**
     * Runs the action at most once per flag and removes the paired timeout first, so a late
     * timeout cannot run the action again.
     */
    private fun runOnce(
        state: java.util.concurrent.atomic.AtomicBoolean,
        timeout: Array<Runnable?>,
        action: () -> Unit
    ) {
        if (!state.compareAndSet(false, true)) return
        timeout[0]?.let { mainHandler.removeCallbacks(it) }
        action()
    }

    /**
     * Hard timeout of the wake (9.5 s after takeDormantFix began); it logs only when the wake is
     * still open, and runOnce makes it a no-op otherwise.
     */
    private fun onWindowEnd(
        done: java.util.concurrent.atomic.AtomicBoolean,
        timeout: Array<Runnable?>,
        onDone: () -> Unit
    ) {
        if (!done.get()) {
            BGGeoLogger.debug(
                "dormant.wake.window",
                "dormant wake: window over, releasing the receiver",
                "BGGeo"
            )
        }
        runOnce(done, timeout, onDone)
    }

    /**
     * Hops to the main handler before runOnce, since the sync callback may arrive on another
     * thread.
     */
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

    private fun releasePlayer(player: MediaPlayer) { player.release() }
    /**
     * Arms an exit-only, non-expiring geofence around the fix, with a radius of stationaryRadius
     * or 200 m and 30 s responsiveness; the fixed request id means a new stationary geofence
     * replaces the previous one.
     */
    internal fun addStationaryGeofence(location: Location) {
        val radius = (settings["stationaryRadius"] as? Number)?.toFloat() ?: 200f
        val geofence = Geofence.Builder()
            .setRequestId("com.jalterio.stationary")
            .setCircularRegion(location.latitude, location.longitude, radius)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
            .setNotificationResponsiveness(30_000)
            .build()

        // Initial trigger 0 asks for no event at registration, so being outside already does not
        // fire an exit.
        val request = GeofencingRequest.Builder()
            .setInitialTrigger(0)
            .addGeofence(geofence)
            .build()

        try {
            geofencingClient.addGeofences(request, geofencePendingIntent)
                .addOnSuccessListener { onWakeRegionArmed(null) }
                .addOnFailureListener { onWakeRegionFailed(it) }
        } catch (_: SecurityException) {
            // Without location permission the geofence cannot be added, so the stationary location
            // request is used instead.
            if (!isMoving) applyLocationRequest(0.0, false)
        }
    }

    /**
     * Failures, including a missing permission, are ignored.
     */
    private fun removeAllGeofences() {
        runCatching { geofencingClient.removeGeofences(geofencePendingIntent) }
    }

    /**
     * Sets licenseError, which blocks startTracking, resumeTrackingIfEnabled, onServiceStart,
     * startWatch, getCurrentPosition, addGeofences and takeDormantFix; an invalid result also
     * shows the banner.
     */
    private fun checkLicense() {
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

    /**
     * Writes the whole settings map as JSON under "config"; apply() writes asynchronously, and any
     * failure leaves the previous stored copy in place.
     */
    fun saveSettings() {
        if (!::appContext.isInitialized) return
        runCatching {
            val json = JSONObject(settings).toString()
            appContext.getSharedPreferences("com.jalterio.prefs", Context.MODE_PRIVATE).edit()
                .putString(PREFS_CONFIG_KEY, json).apply()
        }
    }

    /**
     * Defaults: proximity radius 1000 m, maxMonitoredGeofences -1, initial entry trigger on.
     */
    private fun configureGeofenceManager() {
        val radius = (settings["geofenceProximityRadius"] as? Number)?.toDouble() ?: 1000.0
        val maxGeofences = (settings["maxMonitoredGeofences"] as? Number)?.toInt() ?: -1
        val initialTriggerEntry = settings["geofenceInitialTriggerEntry"] as? Boolean ?: true
        AppGeofenceManager.configure(radius, maxGeofences, initialTriggerEntry)
    }

    /**
     * Completes getCurrentPosition with whatever was collected; called when the sample count is
     * reached or the timeout fires.
     */
    internal fun requestLocationPositionChecked(
        done: java.util.concurrent.atomic.AtomicBoolean,
        callbackRef: Array<LocationCallback?>,
        timeoutRef: Array<Runnable?>,
        collected: ArrayList<Location>,
        callback: BGGeoCallback,
        persist: Boolean,
        extras: JSONObject?
    ) = finishPositionRequest(
        done, callbackRef, timeoutRef,
        collected, callback, persist, extras,
        true, null, null
    )

    /**
     * Completes getCurrentPosition with error "1" after the update request threw
     * SecurityException.
     */
    internal fun requestLocationPositionOrFail(
        done: java.util.concurrent.atomic.AtomicBoolean,
        callbackRef: Array<LocationCallback?>,
        timeoutRef: Array<Runnable?>,
        collected: ArrayList<Location>,
        callback: BGGeoCallback,
        persist: Boolean,
        extras: JSONObject?
    ) = finishPositionRequest(
        done, callbackRef, timeoutRef,
        collected, callback, persist, extras,
        false, "1", "Location permission denied"
    )

    // Requests a single position for the watch, using the configured or overridden accuracy.
    private fun watchTick() {
        // Options are read at each tick, so stopWatch resetting them affects a tick that is
        // already posted only if it runs afterwards.
        val persist = watchPersist
        val extras = watchExtras
        val accuracyOverride = watchAccuracy
        val configuredAccuracy = (settings["desiredAccuracy"] as? Number)?.toInt()
        val options = JSONObject()
        options.put("samples", 1)
        options.put("persist", persist)
        if (extras != null) {
            options.put("extras", extras)
        }
        // The watch's own accuracy wins over the configured one; with neither, the key is left out
        // and getCurrentPosition uses high accuracy.
        val desiredAccuracy = accuracyOverride ?: configuredAccuracy
        if (desiredAccuracy != null) {
            options.put("desiredAccuracy", desiredAccuracy)
        }
        // The answer is discarded: a tick only updates location state and, when persist is set,
        // stores the fix.
        getCurrentPosition(options, object : BGGeoCallback {
            override fun success(result: JSONObject?) {}
            override fun error(code: String, message: String) {}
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
                JSONObject.NULL -> null
                else -> v
            }
        }
        return map
    }

    @JvmStatic
    fun jsonToList(array: JSONArray): ArrayList<Any?> {
        val list = ArrayList<Any?>()
        // Same conversion as jsonToMap, element by element.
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

    /**
     * Starts fused updates with the moving profile at speed 0; it does nothing while a callback
     * already exists or without location permission.
     */
    internal fun startContinuous() {
        if (continuousCallback != null) return  // already active; no-op
        if (!hasLocationPermission()) return

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let { onLocationUpdate(it) }
            }
        }
        // Must be set before applyLocationRequest, which returns at once when continuousCallback
        // is null.
        continuousCallback = callback

        // Clear the last applied request so applyLocationRequest() pushes it again.
        appliedRequest = null
        applyLocationRequest(0.0, isMoving = true)  // sets appliedRequest on success

        // Drop the callback when no request was applied.
        if (appliedRequest == null) continuousCallback = null
    }

    @SuppressLint("MissingPermission")
    internal fun stopContinuousLocationUpdates() {
        // Clearing appliedRequest also makes stateMap report trackingActive false.
        continuousCallback?.let { fusedClient.removeLocationUpdates(it) }
        continuousCallback = null
        appliedRequest = null   // invalidate so next start re-pushes unconditionally
    }

    // Plays a raw sound resource when debug mode is enabled.
    private fun playDebugSound(rawName: String) {
        // Runs only in debug mode; a missing raw resource (id 0) returns before playing, and the
        // player releases itself when playback ends.
        if ((settings["debug"] as? Boolean) != true || !::appContext.isInitialized) return
        runCatching {
            val resId = appContext.resources.getIdentifier(rawName, "raw", appContext.packageName)
            if (resId == 0) return
            MediaPlayer.create(appContext, resId)?.apply {
                setOnCompletionListener { it.release() }
                start()
            }
        }
    }

    /**
     * Arms the stop timeout and records where the device was at that moment. Example: stopTimeout
     * 2.5 gives 150000 ms; the default 5 gives 300000 ms.
     */
    private fun armStopCountdown() {
        if (checkAnchorDistance) return  // countdown already running — do not restart
        val timeoutMin = (settings["stopTimeout"] as? Number)?.toDouble() ?: 5.0
        // Removing first guarantees at most one stop timeout is pending.
        mainHandler.removeCallbacks(stopTimeoutTask)
        mainHandler.postDelayed(stopTimeoutTask, (timeoutMin * 60_000).toLong())
        checkAnchorDistance = true
        // onLocationUpdate cancels the countdown once a filtered fix is more than 50 m from this
        // anchor.
        anchorLocation = previousLocation
        BGGeoLogger.info("motion.stop.arm", "armStopCountdown: ${timeoutMin}min", "BGGeo")
        playDebugSound("debug_stop_timeout_start")
    }

    /**
     * Cancels any pending stop timeout and anchor; the log and sound happen only when a countdown
     * had actually been armed.
     */
    private fun clearMotionState() {
        mainHandler.removeCallbacks(stopTimeoutTask)
        anchorLocation = null
        if (checkAnchorDistance) {
            checkAnchorDistance = false
            BGGeoLogger.debug("motion.stop.cancel", "cancelStopCountdown (motionResumed=true)", "BGGeo")
            playDebugSound("debug_stop_timeout_cancel")
        }
    }

    /** Releases all non-FusedLocationProvider sensor/context references. */
    private fun teardownSensors() {
        // Unregister failures, for example a receiver that is no longer registered, are ignored.
        screenReceiver?.let { runCatching { appContext.unregisterReceiver(it) } }
        screenReceiver = null

        // Unregister the crash-watch accelerometer listener, then release the
        // trackers on the sensor thread before quitting it.
        crashSamplerListener?.let {
            (appContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)?.unregisterListener(it)
        }
        crashSamplerListener = null
        // The clear is posted to the sampler thread so it runs after sample work already queued
        // there; quitSafely still lets that queued clear run before the looper stops.
        callbackHandler?.let { handler ->
            val crash = crashState.get()
            val sink = distractionState.get()
            handler.post { clearTrackers(crash, sink) }
        } ?: run { crashState.set(null); distractionState.set(null) }
        crashThread?.quitSafely(); crashThread = null
        callbackHandler = null
    }

    /**
     * True only when the device is interactive and the keyguard is not locked; no PowerManager
     * counts as inactive.
     */
    private fun isScreenActive(): Boolean {
        val pm = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        val km = appContext.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        return pm.isInteractive && (km == null || !km.isKeyguardLocked)
    }

    /**
     * Default confidence threshold is 75.
     */
    private fun loadActivityConfig(): ActivityTrigger {
        val csv = settings["triggerActivities"] as? String
        // A missing or empty CSV, or one that parses to nothing, means every name in
        // KNOWN_ACTIVITIES.
        val activities = csv?.let(::parseActivityCsv)?.takeIf { it.isNotEmpty() }
            ?: ActivityTrigger.KNOWN_ACTIVITIES
        val minConf = (settings["minimumActivityRecognitionConfidence"] as? Number)?.toInt() ?: 75
        return ActivityTrigger(activities, minConf)
    }

    // ── Dormancy management ────────────────────────────────────────────────────

    private fun cancelDormantGrace() {
        // Cancels the grace alarm through the same PendingIntent that scheduled it.
        val am = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        runCatching { am.cancel(dormantGraceIntent) }
    }

    /**
     * True when LocationService is already running, a dormant wake is in progress, or the start
     * call succeeds. When the system refuses a foreground start from the background, the engine
     * parks itself and re-arms the wake alarm instead.
     */
    private fun ensureForegroundService(): Boolean {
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
            isDormant = true
            persistDormant()
            scheduleDormantWake()
            false
        }
    }
    /**
     * Replaces any running heartbeat; a heartbeatInterval of 0 or less only stops it. Example:
     * 15.5 s gives a first beat 15500 ms from now and every 15500 ms after.
     */
    fun startHeartbeat() {
        heartbeatRunnable?.let { mainHandler.removeCallbacks(it) }
        heartbeatRunnable = null

        val interval = (settings["heartbeatInterval"] as? Number)?.toDouble() ?: 60.0
        BGGeoLogger.info("heartbeat.start", "startHeartbeat: ${interval}s", "BGGeo")
        if (interval <= 0) return

        val intervalMs = (interval * 1000).toLong()
        heartbeatRunnable = StartHeartbeatRunnable(intervalMs)
        mainHandler.postDelayed(heartbeatRunnable!!, intervalMs)
    }

    /**
     * Called after every change of isDormant so an alarm-started process can restore the flag in
     * init.
     */
    fun persistDormant() {
        appContext.getSharedPreferences("com.jalterio.prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("dormant", isDormant).apply()
    }

    // ============================================================================
    // Headless dispatch
    // ============================================================================

    /** Deliver one event to the host app's registered [BGGeoHeadlessDispatcher].
     * Without a dispatcher the event is dropped with a warning. No-op before
     * [appContext] is initialised; any failure is swallowed. */
    fun dispatchHeadless(name: String, body: JSONObject?) {
        if (!::appContext.isInitialized) return
        BGGeoLogger.debug("headless.dispatch", "dispatchHeadless: $name", "BGGeo")
        try {
            // A resolved dispatcher is cached; a failed lookup is not, so it is attempted again on
            // the next event.
            val dispatcher = headlessDispatcher ?: resolveHeadlessDispatcher()?.also {
                headlessDispatcher = it
            }
            if (dispatcher != null) {
                dispatcher.dispatch(appContext, name, body ?: JSONObject())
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
    internal fun resolveHeadlessDispatcher(): BGGeoHeadlessDispatcher? {
        // The named class needs a public no-argument constructor and must implement
        // BGGeoHeadlessDispatcher; any failure, including a failed cast, yields null.
        return try {
            val ctx = appContext
            val info = ctx.packageManager.getApplicationInfo(
                ctx.packageName, PackageManager.GET_META_DATA)
            val className = info.metaData?.getString("com.jalterio.HEADLESS_DISPATCHER")
                ?: return null
            val cls = Class.forName(className)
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
        // Without a JobScheduler nothing is scheduled or logged.
        val js = appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE)
            as? JobScheduler ?: return
        val info = android.app.job.JobInfo.Builder(
            DORMANT_JOB_ID,
            ComponentName(appContext, DormantFlushJob::class.java)
        )
            .setRequiredNetworkType(android.app.job.JobInfo.NETWORK_TYPE_ANY)
            .setBackoffCriteria(60_000L, android.app.job.JobInfo.BACKOFF_POLICY_LINEAR)
            .build()
        // The linear backoff starts at 60 s between attempts after the job reports failure.
        val result = try {
            js.schedule(info)
        } catch (ignored: Throwable) {
            -1
        }
        if (result == JobScheduler.RESULT_SUCCESS) {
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

    /**
     * Example: syncThenRun(0, a) with a failed sync calls handleUploadResult(a, 0, false), which
     * retries in 2000 ms as syncThenRun(1, a).
     */
    fun syncThenRun(attempt: Int, cont: (() -> Unit)) {
        // The continuation runs through handleUploadResult with the sync result and the caller's
        // attempt count.
        BGGeoHttpStore.sync(true, { success: Boolean -> handleUploadResult(cont, attempt, success) })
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
        // Only fixes that pass the accuracy check move the odometer, while every fix becomes
        // previousLocation and yields a payload.
        val oldLocation = lastLocation

        // Accuracy threshold filter
        val threshold = (settings["odometerAccuracyThreshold"] as? Number)?.toDouble() ?: 0.0
        // Needs an accuracy below 100 m and, with a positive threshold, within it: with threshold
        // 20, 15 m counts and 35 m does not; a fix without accuracy never counts.
        val accuracyAccepted = location.hasAccuracy() && location.accuracy < 100 &&
                (threshold <= 0 || location.accuracy <= threshold)

        // The first counted fix after start or setOdometer only sets the anchor and adds nothing.
        if (oldLocation != null && accuracyAccepted) {
            val dist = location.distanceTo(oldLocation)
            if (dist > 0) {
                odometer += dist
                accumulatedDistance += dist
                // Writes only after at least 25 m of change since the last save: saved 1000, now
                // 1024.9 gives no write, 1025.3 writes.
                if (abs(odometer - savedOdometer) >= 25.0) {
                    persistOdometer()
                }
            }
        }

        if (accuracyAccepted) {
            lastLocation = location
        }

        // Every fix lands here, including ones with poor accuracy; heartbeats, motionchange, crash
        // and distraction payloads and the getCurrentPosition cache read it.
        previousLocation = location

        // The compass uses the latest fix for its heading work.
        compass.get()?.updateLocation(location)

        // Check if distraction enrichment is pending (consumed only if fix persisted)
        val distractionRef = pendingDistraction
        // Read before the payload is built, so the summary cleared below is the same one merged
        // into this payload.
        val enrichment = distractionRef.get()

        val body = buildLocationPayload(location, emitEventBody, isSample, motionEventOverride, timestamp)

        var persisted = false
        if (emitEvent) {
            val emitEventBodyStr = emitEventBody?.toString()
            // The key covers time, sample flag, event override and extras; a repeat within the
            // last eight keys is not persisted again, but its payload is still returned.
            val sampleKey = KeyFormatter.buildKey(
                timestamp, isSample, motionEventOverride, emitEventBodyStr
            )
            // Remember the last 8 sample keys so a repeated sample is not persisted twice
            val buf = sampleBuffer.queue
            if (!buf.contains(sampleKey)) {
                buf.addLast(sampleKey)
                if (buf.size > 8) buf.removeFirst()

                BGGeoHttpStore.persist(body)
                persisted = true
            }
        }

        // Consume enrichment only after fix was persisted (CAS ensures thread-safe clear)
        if (persisted && enrichment != null) {
            // Clears only if no newer episode summary replaced it in the meantime.
            distractionRef.compareAndSet(enrichment, null)
        }

        return body
    }

    /**
     * Stored as a Float and read back as Double in init, so the restored value carries Float
     * precision.
     */
    fun persistOdometer() {
        savedOdometer = odometer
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
        // Absent values are written as -1, except altitude, which falls back to 0; the three
        // accuracy fields exist only on API 26 and later.
        val coords = JSONObject().apply {
            put("latitude", location.latitude)
            put("longitude", location.longitude)
            put("accuracy", if (location.hasAccuracy()) location.accuracy.toDouble() else -1.0)
            put("altitude", if (location.hasAltitude()) location.altitude else 0.0)
            put("speed", if (location.hasSpeed()) location.speed.toDouble() else -1.0)
            put("heading", if (location.hasBearing()) location.bearing.toDouble() else -1.0)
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
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without registering anything.
        val batteryIntent = appContext.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        if (batteryIntent != null) {
            val level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            val status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // Level as a fraction of scale: level 57 with scale 100 gives 0.57; missing or invalid
            // values give -1.
            val batteryLevel = if (level >= 0 && scale > 0) level.toDouble() / scale else -1.0
            // A full battery also counts as charging.
            val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL
            battery.put("is_charging", isCharging)
            battery.put("level", batteryLevel)
        } else {
            battery.put("is_charging", false)
            battery.put("level", -1.0)
        }

        val body = JSONObject().apply {
            // The timestamp is the given epoch ms formatted in UTC, not necessarily the fix time.
            put("timestamp", threadDateFormat.get().format(Date(timestamp)))
            put("odometer", odometer)
            put("coords", coords)
            // A probe moving state reports is_moving as null rather than true.
            put("is_moving", if (isRunning) JSONObject.NULL else isMoving)
            // A fresh uuid on every call, so the same fix built twice carries two different uuids.
            put("uuid", UUID.randomUUID().toString())

            put("activity", JSONObject().apply {
                put("type", activityType)
                put("confidence", activityConfidence)
            })

            put("battery", battery)

            // Merge order: configured extras first, then call extras overriding them, then
            // distraction fields; config {a:1} and call {a:2} give a=2.
            val extrasObj = JSONObject()
            (settings["extras"] as? Map<*, *>)?.forEach { (k, v) ->
                if (k is String) extrasObj.put(k, JSONObject.wrap(v) ?: JSONObject.NULL)
            }
            extras?.let { ext ->
                ext.keys().asSequence().forEach { k -> extrasObj.put(k, ext[k]) }
            }
            val de = pendingDistraction.get()
            if (de != null) {
                de.keys().asSequence().forEach { k -> extrasObj.put(k, de[k]) }
            } else if (openEpisodeStartSec != 0L) {
                extrasObj.put("dds", openEpisodeStartSec)
                extrasObj.put("ddc", openEpisodeCause)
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
        // Process exit reasons exist only from API 30; up to the last three are logged, and
        // failures are ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        try {
            val am = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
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
        // Copied into a new HashMap so the map previously held in settings is left untouched.
        val headers = if (headersRaw != null) HashMap(headersRaw) else HashMap<String, Any?>()
        headers["Authorization"] = "Bearer $accessToken"
        settings["headers"] = headers

        // 2. Update refresh_token if provided
        if (refreshToken != null) {
            // A null refresh token keeps the stored one.
            settings["refreshToken"] = refreshToken
        }

        // 3. Also update settings["authorization"] if present
        val authRaw = settings["authorization"] as? Map<String, Any?>
        // The authorization block is updated only when it already exists.
        if (authRaw != null) {
            val auth = HashMap(authRaw)
            auth["accessToken"] = accessToken
            if (refreshToken != null) {
                auth["refreshToken"] = refreshToken
            }
            settings["authorization"] = auth
        }

        // 4. Persist
        saveSettings()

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
        // Activity data counts as stale with no update or one 90 s old or more; here it only feeds
        // the log.
        val frozen = activityUpdateTime <= 0L ||
            SystemClock.elapsedRealtime() - activityUpdateTime >= 90_000L
        BGGeoLogger.info(
            "motion.moving",
            "enterMoving (arFresh=${!frozen} probe=$probe)", "BGGeo"
        )

        val wasDormant = isDormant
        // A parked engine needs its foreground service before moving; when the start is refused it
        // stays dormant and the pending trigger reference is dropped.
        if (wasDormant && !ensureForegroundService()) {
            // Stay parked: no foreground service may be started from here.
            pendingRunnable = null
            BGGeoLogger.warn(
                "dormant.moving.deferred",
                "enterMoving: FGS start refused while dormant; staying parked", "BGGeo"
            )
            return
        }

        // Movement cancels a pending switch to dormancy.
        cancelDormantGrace()

        // Mark that this moving session was entered from dormancy.
        if (wasDormant) dormantExitPending = true

        // The dormantExit flag is set before leaving, so the first accepted fix of this session is
        // tagged.
        leaveDormant()

        isMoving = true
        isRunning = probe

        // Cancels any delayed trigger, since the transition is happening now.
        pendingRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingRunnable = null

        // Reset the activity type unless a recent activity update is cached.
        val fresh = activityUpdateTime > 0L &&
            SystemClock.elapsedRealtime() - activityUpdateTime < 90_000L
        // Without a fresh activity update the type is reset, so payloads do not report a stale
        // activity.
        if (!fresh) {
            activityType = "unknown"
        }

        // Clearing the stop point ends the raw stationary-exit check in onLocationUpdate.
        stationaryLocation = null
        clearMotionState()

        // Apply the location request for the current speed, then emit
        // 'motionchange' with the latest fix.
        val fix = previousLocation
        // The last fix's speed in m/s sets the first moving request; without a fix, speed 0 gives
        // the base distance filter.
        applyLocationRequest(fix?.speed?.toDouble() ?: 0.0, true)

        // Rebuilds the accelerometer sampler and trackers for this moving session.
        startCrashSampler()

        playDebugSound("debug_motionchange_true")

        // The motionchange payload is built but not persisted.
        emit("motionchange", JSONObject().apply {
            put("isMoving", isMoving)
            val current = previousLocation
            if (current != null) {
                put("location", buildLocationPayload(current, null, false, "motionchange", current.time))
            }
        })
    }

    /**
     * Also reached from the stop timeout, onActivityUpdate and changePace, whatever the current
     * state.
     */
    private fun enterStationary(): Unit {
        BGGeoLogger.info("motion.stationary", "enterStationary", "BGGeo")
        isMoving = false
        gpsMoving = false
        checkAnchorDistance = false
        accumulatedDistance = 0f
        activityType = "still"
        // The open distraction episode is closed before the sampler goes away, so its summary
        // reaches the next payloads.
        closeDistractionEpisode()
        teardownSensors()
        playDebugSound("debug_motionchange_false")

        val stopLoc = previousLocation
        // Records the stop point that onLocationUpdate and onServiceStart compare against.
        stationaryLocation = stopLoc

        if (stopLoc != null) {
            // The stop fix is persisted, labelled "motionchange" and stamped with the current wall
            // time.
            emit("location", processLocation(stopLoc, true, null, false, "motionchange", System.currentTimeMillis()))
        }

        val anchor = previousLocation
        // With a stop point the geofence callbacks pick the stationary behaviour; without one the
        // stationary request is applied directly.
        if (anchor != null) {
            addStationaryGeofence(anchor)
        } else {
            applyLocationRequest(0.0, false)
        }

        // Emitted after the stop fix was persisted, with isMoving now false.
        val payload = JSONObject()
        payload.put("isMoving", isMoving)
        val loc = previousLocation
        if (loc != null) {
            payload.put("location", buildLocationPayload(loc, null, false, "motionchange", loc.time))
        }
        emit("motionchange", payload)
    }

    /**
     * Needs tracking enabled and at least one of crash or distraction detection; it always tears
     * down the previous sampler and closes any open episode first.
     */
    private fun startCrashSampler() {
        if (!enabled) return

        teardownSensors()
        closeDistractionEpisode()

        val crashOn = (settings["crashDetection"] as? Map<*, *>)?.get("enabled") as? Boolean == true
        val distractionOn = (settings["distractionDetection"] as? Map<*, *>)?.get("enabled") as? Boolean == true
        if (!crashOn && !distractionOn) return
        val sensorManager = appContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return

        val crash: CrashTracker?
        if (crashOn) {
            val crashSettings = settings["crashDetection"] as? Map<*, *>
            // Crash defaults: minSpeed 11.11 m/s, impactThreshold 4.0.
            val tuning =
                ImpactTuning(
                    (crashSettings?.get("minSpeed") as? Number)?.toDouble() ?: 11.11,
                    (crashSettings?.get("impactThreshold") as? Number)?.toDouble() ?: 4.0
                )
            crash = CrashTracker(tuning)
        } else {
            crash = null
        }
        crashState.set(crash)

        val data: DistractionTracker?
        if (distractionOn) {
            val distractionSettings = settings["distractionDetection"] as? Map<*, *>
            // Distraction defaults: minSpeed 5.0 and minEpisodeSec 5.0.
            val tuning =
                EpisodeTuning(
                    (distractionSettings?.get("minSpeed") as? Number)?.toDouble() ?: 5.0,
                    (distractionSettings?.get("minEpisodeSec") as? Number)?.toDouble() ?: 5.0
                )
            data = DistractionTracker(tuning)
        } else {
            data = null
        }
        distractionState.set(data)
        // Resets the episode flag and the log throttle for the new tracker.
        distractionOpen = false
        lastGateReason = ""
        lastGateLogMs = 0L

        // A new thread for each start; teardownSensors quit the previous one.
        val thread = HandlerThread("bgeo-crash").also { it.start() }
        crashThread = thread
        val handler = Handler(thread.looper)
        callbackHandler = handler

        // Events are delivered on the sampler thread's handler, the same thread that gets posted
        // speed, screen and activity updates, so tracker state is touched from one thread.
        val listener = CrashSamplerListener()
        crashSamplerListener = listener
        // SENSOR_DELAY_GAME delivers roughly 50 samples per second.
        sensorManager.registerListener(
            listener,
            accelerometer,
            SensorManager.SENSOR_DELAY_GAME,
            handler
        )

        if (distractionOn) {
            // Registered once; a receiver left from before stays, and teardownSensors normally
            // cleared it already.
            if (screenReceiver == null) {
                val receiver = ScreenReceiver(handler)
                screenReceiver = receiver
                val filter = IntentFilter().apply {
                    addAction(Intent.ACTION_SCREEN_ON)
                    addAction(Intent.ACTION_SCREEN_OFF)
                    addAction(Intent.ACTION_USER_PRESENT)
                }
                ContextCompat.registerReceiver(
                    appContext, receiver, filter, Context.RECEIVER_NOT_EXPORTED
                )
            }

            // The screen state is read on the main thread and handed to the tracker as its
            // starting value.
            val isOn = isScreenActive()
            handler.post { updateScreenState(isOn) }
        }
        BGGeoLogger.debug(
            "crash.arm",
            "accel sampler armed (50 Hz) crash=${if (crashOn) "on" else "off"} distraction=${if (distractionOn) "on" else "off"}",
            "BGGeo"
        )
    }

    /**
     * A confirmed or discarded decision returns the tracker to IDLE with its impact data and last
     * speed cleared; only a confirmation is reported, and other phases leave the tracker alone.
     */
    private fun handleCrashState(r: CrashDecision) {
        when (r.phase) {
            CrashPhase.CONFIRMED -> {
                crashState.get()?.let {
                    it.phase = CrashPhase.IDLE
                    it.candidateBuffer.clear()
                    it.impactStartT = 0.0
                    it.impactEndT = 0.0
                    it.peakG = 0.0
                    it.impactDurationMs = 0.0
                    it.preImpactSpeedMps = 0.0
                    it.lastSpeedMps = -1.0
                    it.lastSpeedT = -1.0
                    it.reason = "idle"
                }
                // Reported from r, which still holds the impact values taken before the tracker
                // was reset.
                reportCrash(r)
            }
            CrashPhase.DISCARDED -> {
                BGGeoLogger.debug("crash.discard", r.reason, "BGGeo")
                crashState.get()?.let {
                    it.phase = CrashPhase.IDLE
                    it.candidateBuffer.clear()
                    it.impactStartT = 0.0
                    it.impactEndT = 0.0
                    it.peakG = 0.0
                    it.impactDurationMs = 0.0
                    it.preImpactSpeedMps = 0.0
                    it.lastSpeedMps = -1.0
                    it.lastSpeedT = -1.0
                    it.reason = "idle"
                }
            }
            else -> {}
        }
    }

    /**
     * Runs on the sampler thread, so the crash event is emitted from that thread; location is the
     * latest fix or JSON null.
     */
    private fun reportCrash(r: CrashDecision) {
        val payload = JSONObject()
        payload.put("timestamp", threadDateFormat.get()!!.format(Date(System.currentTimeMillis())))
        payload.put("peakG", r.peakG)
        payload.put("impactDurationMs", r.impactDurationMs)
        payload.put("preImpactSpeedMps", r.preImpactSpeedMps)
        val loc = previousLocation
        payload.put("location", if (loc != null) buildLocationPayload(loc, null, false, "crash", loc.time) else JSONObject.NULL)
        val peakStr = "%.1f".format(r.peakG)
        val speedStr = "%.1f".format(r.preImpactSpeedMps)
        BGGeoLogger.info("crash.confirmed", "peak ${peakStr}g pre-speed ${speedStr} m/s", "BGGeo")
        emit("crash", payload)
    }

    private fun handleDistraction(decision: DistractionDecision) {
        // A changed reason is logged only when at least one second has passed since the last log;
        // otherwise it is logged on a later decision if it still differs.
        if (decision.reason != lastGateReason) {
            val t = SystemClock.elapsedRealtime()
            if (t - lastGateLogMs >= 1000) {
                lastGateReason = decision.reason
                lastGateLogMs = t
                BGGeoLogger.debug("distraction.gate", decision.reason, "BGGeo")
            }
        }
        when (decision.phase) {
            DistractionPhase.EPISODE -> {
                // Converts the episode start from the sensor clock to wall-clock seconds: wall
                // 5000.0 s, elapsed 800.0 s, start 790.0 s gives 5000 − (800 − 790) = 4990.
                if (!distractionOpen) {
                    distractionOpen = true
                    // Converts the episode start from the monotonic sensor clock to wall-clock seconds.
                    val dds = (System.currentTimeMillis() / 1000.0 -
                                          (SystemClock.elapsedRealtimeNanos() / 1_000_000_000.0 - decision.episodeStartT)).roundToLong()
                    openEpisodeCause = decision.cause
                    openEpisodeStartSec = dds
                    BGGeoLogger.info("distraction.open", "episode open cause=${decision.cause} dds=$dds", "BGGeo")
                }
            }
            // The summary replaces any older pending one and clears the open episode, so payloads
            // switch from the open fields to the closed summary.
            DistractionPhase.CLOSED -> {
                distractionOpen = false
                val dds = (System.currentTimeMillis() / 1000.0 -
                                      (SystemClock.elapsedRealtimeNanos() / 1_000_000_000.0 - decision.episodeStartT)).roundToLong()
                val jo = JSONObject()
                jo.put("dds", dds)
                jo.put("ddc", decision.cause)
                jo.put("ddd", decision.durationSec)
                pendingDistraction.set(jo)
                openEpisodeStartSec = 0L
                val durStr = "%.1f".format(decision.durationSec)
                BGGeoLogger.info("distraction.close", "${decision.reason} dur=${durStr}s", "BGGeo")
                emitDistractionEpisode(dds, decision.cause, decision.durationSec)
            }
            else -> {}
        }
    }

    /**
     * startTimestamp comes from dds in seconds, so it has whole-second precision.
     */
    private fun emitDistractionEpisode(dds: Long, cause: String, durationSec: Double) {
        val payload = JSONObject()
        payload.put("timestamp", threadDateFormat.get()!!.format(Date(System.currentTimeMillis())))
        payload.put("startTimestamp", threadDateFormat.get()!!.format(Date(dds * 1000L)))
        payload.put("durationSec", durationSec)
        payload.put("cause", cause)
        val loc = previousLocation
        payload.put("location", if (loc != null) buildLocationPayload(loc, null, false, "distraction", loc.time) else JSONObject.NULL)
        emit("distraction", payload)
    }

    /**
     * Forced close when the sampler is torn down or reconfigured; it runs only while an episode is
     * open (dds not 0) and measures duration on the wall clock, so dds 4990 and now 5003.4 give
     * 13.4 s.
     */
    private fun closeDistractionEpisode() {
        val dds = openEpisodeStartSec
        if (dds == 0L) return
        val ct = openEpisodeCause
        val nowSec = System.currentTimeMillis() / 1000.0
        val durationSec = nowSec - dds
        val jo = JSONObject()
        jo.put("dds", dds)
        jo.put("ddc", ct)
        jo.put("ddd", durationSec)
        pendingDistraction.set(jo)
        openEpisodeStartSec = 0L
        val durStr = "%.1f".format(durationSec)
        BGGeoLogger.info("distraction.close", "closed-force dur=${durStr}s", "BGGeo")
        emitDistractionEpisode(dds, ct, durationSec)
    }

    /**
     * Default activityRecognitionInterval is 10000 ms; without the permission, or when the request
     * throws SecurityException, no updates are requested.
     */
    private fun startActivityUpdates() {
        if (!hasActivityRecognition()) return
        activityConfig = loadActivityConfig()
        val interval = (settings["activityRecognitionInterval"] as? Number)?.toLong() ?: 10000L
        try {
            activityRecognitionClient.requestActivityUpdates(interval, activityIntent)
        } catch (_: SecurityException) {
        }
    }

    /**
     * Gives movement a chance to resume before parking; a grace of 0 or no AlarmManager parks at
     * once. The alarm uses the elapsed-realtime clock, and enterMoving cancels it.
     */
    private fun scheduleDormantGrace(): Unit {
        cancelDormantGrace()
        val graceMs = dormantGraceMs()
        if (graceMs == 0L) { enterDormant(); return }
        val am = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            ?: run { enterDormant(); return }
        BGGeoLogger.info("dormant.grace", "dormant in ${graceMs / 1000}s unless movement re-parks us", "BGGeo")
        runCatching {
            am.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + graceMs,
                dormantGraceIntent
            )
        }.onFailure { e ->
            BGGeoLogger.warn("dormant.grace.fail", "grace alarm schedule failed: ${e.message}", "BGGeo")
        }
    }

    /**
     * Parks the engine: sensors, heartbeat and watch stop, the wake alarm is armed, one upload is
     * attempted and LocationService is stopped; the log appears only on a real transition.
     */
    private fun enterDormant(): Unit {
        cancelDormantGrace()
        dormantExitPending = false
        if (!isDormant) {
            BGGeoLogger.info("dormant.enter", "enterDormant: wake in ${dormantWakeIntervalMs() / 1000}s", "BGGeo")
        }
        isDormant = true
        persistDormant()
        teardownSensors()
        heartbeatRunnable?.let { mainHandler.removeCallbacks(it) }
        heartbeatRunnable = null
        stopWatch()
        scheduleDormantWake()

        // Upload failures are ignored; a failure does not keep the engine awake.
        try { BGGeoHttpStore.sync() } catch (_: Throwable) {}
        // A 10 s partial wake lock, released on timeout, keeps the CPU up while the upload starts.
        try {
            val pm = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bgeo:dormantEnter")
                .acquire(10_000L)
        } catch (_: Throwable) {}
        appContext.stopService(Intent(appContext, LocationService::class.java))
    }

    /**
     * Cancels the wake alarm and any pending flush job along with the flag; it does nothing when
     * not dormant.
     */
    private fun leaveDormant(): Unit {
        if (!isDormant) return
        BGGeoLogger.info("dormant.leave", "leaveDormant", "BGGeo")
        isDormant = false
        persistDormant()
        cancelDormantWake()
        runCatching { (appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler)?.cancel(DORMANT_JOB_ID) }
    }
    // ===================================================================
    //  init
    // ===================================================================
    /**
     * Restores persisted state and brings up the HTTP store, logger,
     * geofence stores and system receivers. Idempotent.
     */
    fun init(context: Context) {
        // Idempotent: a second call returns at once and does not reload settings.
        if (::appContext.isInitialized) return
        appContext = context.applicationContext

        // Restore odometer, tracking flag, dormancy and config from SharedPreferences.
        val prefs: SharedPreferences = appContext.getSharedPreferences("com.jalterio.prefs", Context.MODE_PRIVATE)
        odometer = prefs.getFloat("odometer", 0f).toDouble()
        savedOdometer = odometer
        enabled = prefs.getBoolean("enabled", false)
        isDormant = prefs.getBoolean("dormant", false)

        // Same key as PREFS_CONFIG_KEY written by saveSettings.
        val configJson = prefs.getString("config", null)
        if (configJson != null) {
            // A stored config that fails to parse is ignored.
            try { settings.putAll(jsonToMap(JSONObject(configJson))) }
            catch (_: Throwable) {}
        }

        // The store is initialised and its callbacks set before configure, so responses during
        // configuration already reach the engine.
        BGGeoHttpStore.init(appContext)
        BGGeoLogger.onFlushRequest = { flushHttpLogs() }
        BGGeoLogger.foreground = appForeground
        // Store callbacks are wired before configure().
        BGGeoHttpStore.onTokensRefreshed = { access, refresh ->
            applyAuthorization(access, refresh)
        }
        BGGeoHttpStore.onRefreshFailed = { httpStatus -> emitAuthorizationFailure(httpStatus) }
        BGGeoHttpStore.onHttpResponse = { status, text -> emitHttpResult(status, text) }
        BGGeoHttpStore.onConnectivityChange = { connected -> emitConnectivity(connected) }
        BGGeoHttpStore.configure(settings)
        // Log level defaults to 0 when unset.
        val logLevel = (settings["logLevel"] as? Number)?.toInt() ?: 0
        BGGeoLogger.configure(logLevel)

        // Geofence persistence.
        GeofenceStore.init(appContext)
        AppGeofenceManager.init(appContext)
        // Geofence manager parameters follow the restored settings.
        configureGeofenceManager()

        // Location provider changes, registered once.
        if (providerReceiver == null) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    emitProviderChange()
                }
            }
            providerReceiver = receiver
            ContextCompat.registerReceiver(
                appContext,
                receiver,
                IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
        // Power-save mode changes, registered once.
        if (powerSaveReceiver == null) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    onPowerSaveChange()
                }
            }
            powerSaveReceiver = receiver
            ContextCompat.registerReceiver(
                appContext,
                receiver,
                IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }

        // Runs after the logger is configured so a license failure is logged.
        checkLicense()
        BGGeoLogger.info("config.init", "init: enabled=$enabled odometer=$odometer configKeys=${settings.keys.size} dormant=$isDormant", "BGGeo")
        logExitReasons()
    }

    // ===================================================================
    //  settings
    // ===================================================================
    fun applyConfig(map: JSONObject?) {
        // Merges into the existing map: keys absent from the new config keep their old values, and
        // a null config only re-applies the current settings.
        map?.let { settings.putAll(jsonToMap(it)) }
        saveSettings()
        BGGeoHttpStore.configure(settings)
        BGGeoLogger.configure((settings["logLevel"] as? Number)?.toInt() ?: 0)
        configureGeofenceManager()

        // Rebuild and re-post the foreground-service notification in place
        // (notification id 182) while the service is running.
        if (::appContext.isInitialized && LocationService.running) {
            runCatching {
                val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager
                nm.notify(
                    LocationService.NOTIF_ID,
                    LocationService.buildNotification(appContext)
                )
            }
        }

        // Clearing the applied request forces the next apply to request again even with identical
        // parameters.
        appliedRequest = null
        if (continuousCallback != null) applyLocationRequest(lastSpeed.toDouble(), isMoving)
        // Closes the open episode and rebuilds the sampler with the new settings, but only while
        // enabled and moving.
        closeDistractionEpisode(); teardownSensors()
        if (enabled && isMoving) startCrashSampler()
    }

    // ===================================================================
    //  HTTP + locations
    // ===================================================================
    fun sync(callback: BGGeoCallback) {
        // The count is taken before the sync starts, so it reports what was pending, not what was
        // sent.
        val n = BGGeoHttpStore.pendingCount()
        BGGeoHttpStore.sync()
        callback.success(JSONObject().put("count", n))
    }
    fun getLocations(callback: BGGeoCallback) {
        callback.success(JSONObject().put("locations", JSONArray(BGGeoHttpStore.pendingLocations())))
    }
    fun destroyLocations(callback: BGGeoCallback) {
        // Answers with how many stored locations were deleted.
        val n = BGGeoHttpStore.destroyAll()
        callback.success(JSONObject().put("count", n))
    }
    fun pendingCount(): Int = BGGeoHttpStore.pendingCount()
    fun destroyLocation(uuid: String): Boolean = BGGeoHttpStore.destroyOne(uuid)
    /**
     * The supplied object is mutated when it lacks a uuid.
     */
    fun insertLocation(location: JSONObject, callback: BGGeoCallback) {
        // A caller-supplied uuid wins; otherwise one is generated.
        if (!location.has("uuid")) location.put("uuid", UUID.randomUUID().toString())
        BGGeoHttpStore.persist(location)
        callback.success(null)
    }

    // ===================================================================
    //  tokens
    // ===================================================================
    /**
     * auth state snapshot: `{ accessToken, refreshToken }`.
     */
    fun authStateMap(): JSONObject = JSONObject().apply {
        // accessToken is the Authorization header value without its "Bearer " prefix.
        @Suppress("UNCHECKED_CAST")
        val headers = settings["headers"] as? Map<String, Any?>
        // The header value without its prefix: "Bearer abc" gives "abc"; a missing header gives
        // JSON null.
        put("accessToken",
            (headers?.get("Authorization") as? String)?.removePrefix("Bearer ")?.trim() ?: JSONObject.NULL)
        put("refreshToken", settings["refreshToken"] as? String ?: JSONObject.NULL)
    }

    // ===================================================================
    //  config readers
    // ===================================================================
    fun wantsAlways(): Boolean =
        (settings["locationAuthorizationRequest"] as? String)?.equals("Always", ignoreCase = true) ?: true
    /**
     * Each reader falls back to its default when the key is missing or has another type.
     */
    fun startOnBoot(): Boolean = settings["startOnBoot"] as? Boolean ?: false
    fun stopOnTerminate(): Boolean = settings["stopOnTerminate"] as? Boolean ?: false
    internal fun dormantOnStationary(): Boolean = settings["dormantOnStationary"] as? Boolean ?: false
    /** dormantGrace in seconds (default 120), as ms, never negative. */
    internal fun dormantGraceMs(): Long =
        (((settings["dormantGrace"] as? Number)?.toDouble() ?: 120.0) * 1000).toLong().coerceAtLeast(0L)
    /** dormantWakeInterval in seconds (default 1800), as ms, at least one minute. */
    internal fun dormantWakeIntervalMs(): Long =
        (((settings["dormantWakeInterval"] as? Number)?.toDouble() ?: 1800.0) * 1000).toLong().coerceAtLeast(60000L)

    fun locationAuthorizationAlert(): Map<*, *>? = settings["locationAuthorizationAlert"] as? Map<*, *>
    fun disableLocationAuthorizationAlert(): Boolean = settings["disableLocationAuthorizationAlert"] as? Boolean ?: false
    /** true when the GPS or network provider is enabled. */
    fun locationServicesEnabled(): Boolean {
        // No LocationManager counts as disabled.
        val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    // ===================================================================
    //  tracking
    // ===================================================================
    fun startTracking() {
        // An invalid license refuses to start tracking.
        val code = licenseError
        // A license failure stops here, before enabled is set.
        if (code != null) {
            BGGeoLogger.error("license.blocked",
                "startTracking blocked: license $code", "BGGeo")
            return
        }
        BGGeoLogger.info("track.start", "startTracking: hasPermission=${hasLocationPermission()}", "BGGeo")
        // Enabled is persisted before the permission check, so without permission tracking stays
        // enabled and resumes through resumeTrackingIfEnabled or onServiceStart once permission is
        // granted.
        enabled = true
        appContext.getSharedPreferences("com.jalterio.prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", true).apply()
        // Drops the filter, applied request and motion profile so the new session reads the
        // current settings.
        locationFilter = null
        appliedRequest = null
        motionConfig = null
        if (!hasLocationPermission()) {
            return
        }
        // Start the foreground service
        val svc = Intent(appContext, LocationService::class.java)
        // The service is started before the timers and requests below.
        ContextCompat.startForegroundService(appContext, svc)
        clearMotionState()
        startHeartbeat()
        startActivityUpdates()
        startContinuous()
        AppGeofenceManager.setActive(true)
    }

    /**
     * Undoes startTracking in reverse: location updates, sensors, heading, geofences, heartbeat,
     * activity updates, pending triggers and the stop timeout, then saves the odometer and leaves
     * dormancy.
     */
    fun stopTracking() {
        BGGeoLogger.info("track.stop", "stopTracking", "BGGeo")
        enabled = false
        appContext.getSharedPreferences("com.jalterio.prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", false).apply()
        locationFilter = null
        stopContinuousLocationUpdates()
        gpsMoving = false
        closeDistractionEpisode(); teardownSensors()
        // Drop any queued distraction decision.
        pendingDistraction.set(null)
        // teardownSensors runs a second time here; with nothing registered it has no effect.
        stopHeading(); teardownSensors()
        AppGeofenceManager.setActive(false)
        heartbeatRunnable?.let { mainHandler.removeCallbacks(it) }
        heartbeatRunnable = null
        runCatching { activityRecognitionClient.removeActivityUpdates(activityIntent) }
        pendingRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingRunnable = null
        activityUpdateTime = 0L
        // stopTimeoutTask may be posted on its own, apart from heartbeatRunnable, so it is removed
        // separately.
        mainHandler.removeCallbacks(stopTimeoutTask)
        accumulatedDistance = 0f  // stale metres must not carry into the next session
        persistOdometer()  // keep the final odometer
        // The grace alarm is cancelled before dormancy is left, so no alarm fires after stop.
        cancelDormantGrace(); leaveDormant()
        // LocationService is stopped last, after every timer and request was removed.
        appContext.stopService(Intent(appContext, LocationService::class.java))
    }

    /** Restarts LocationService when tracking is enabled and permission is held. */
    fun resumeTrackingIfEnabled() {
        val code = licenseError
        if (code != null) {
            BGGeoLogger.error("license.blocked",
                "resumeTrackingIfEnabled blocked: license $code", "BGGeo")
            return
        }
        // Nothing is started unless tracking was enabled and location permission is held.
        if (!enabled || !hasLocationPermission()) {
            BGGeoLogger.debug("track.resume.skip",
                "resumeTrackingIfEnabled: skipped (enabled=$enabled permission=${hasLocationPermission()})", "BGGeo")
            return
        }
        BGGeoLogger.info("track.resume", "resumeTrackingIfEnabled: starting LocationService", "BGGeo")
        val svc = Intent(appContext, LocationService::class.java)
        ContextCompat.startForegroundService(appContext, svc)
    }

    /**
     * Handles a refused start of LocationService: when dormancy is allowed and tracking is on, the
     * engine returns to a parked state with a stationary geofence and a fresh wake alarm.
     */
    fun onServiceStartRefused(context: Context) {
        // May run before init(); only a persisted dormant state warrants initializing here.
        if (!::appContext.isInitialized) {
            // Before init only a persisted dormant flag leads to initialising; otherwise the
            // refusal is ignored.
            val wasDormant = context.applicationContext
                .getSharedPreferences("com.jalterio.prefs", Context.MODE_PRIVATE)
                .getBoolean("dormant", false)
            if (!wasDormant) return
            init(context)
        }
        wakeInFlight = false
        // Without dormancy allowed, or with tracking off, only wakeInFlight is cleared.
        if (dormantOnStationary() && enabled) {
            BGGeoLogger.warn("dormant.fgs.refused",
                "LocationService start refused; re-entering dormancy", "BGGeo")
            teardownSensors()
            heartbeatRunnable?.let { mainHandler.removeCallbacks(it) }; heartbeatRunnable = null
            isMoving = false
            previousLocation?.let { addStationaryGeofence(it) }
            isDormant = true
            persistDormant()
            // Re-arm the dormant wake.
            scheduleDormantWake()
        }
    }

    /**
     * Called when LocationService starts; it leaves dormancy before the license check, so a
     * blocked start still cancels the wake alarm and flush job.
     */
    fun onServiceStart(context: Context) {
        init(context)
        BGGeoLogger.info("service.start", "onServiceStart: enabled=$enabled permission=${hasLocationPermission()} isMoving=$isMoving stationaryLocation=${stationaryLocation != null}", "BGGeo")
        dormantWakeActive = false
        leaveDormant()
        // A blocked license stops the start before anything is armed.
        if (licenseError != null) {
            BGGeoLogger.error("license.blocked", "onServiceStart blocked: license $licenseError", "BGGeo")
            return
        }
        if (enabled && hasLocationPermission()) {
            startContinuous()
            startHeartbeat()
            startActivityUpdates()
            // No stop point recorded means a fresh start, entered as a probe so payloads show
            // is_moving null; a parked restart only re-arms the geofence.
            if (!isMoving && stationaryLocation == null) {
                enterMoving(true)
            } else if (!isMoving && stationaryLocation != null && previousLocation != null) {
                // Parked restart: re-arm the stationary geofence around the previous location.
                BGGeoLogger.info("service.start.rearm", "onServiceStart: parked restart -> re-arm stationary geofence", "BGGeo")
                addStationaryGeofence(previousLocation!!)
            }
            AppGeofenceManager.setActive(true)
        }
    }

    /**
     * Notification text defaults apply when the block or key is missing.
     */
    fun notificationTitle(): String = getNotificationOptions()?.get("title") as? String ?: "Location"

    fun notificationText(): String = getNotificationOptions()?.get("text") as? String ?: "Location tracking active"

    // Notification config, read at channel/post creation.
    fun notificationChannelId(): String =
        (getNotificationOptions()?.get("channelId") as? String)?.takeIf { it.isNotEmpty() } ?: "bgeo_location_min"

    /**
     * An empty channel name falls back to "Location".
     */
    fun notificationChannelName(): String =
        (getNotificationOptions()?.get("channelName") as? String)?.takeIf { it.isNotEmpty() } ?: "Location"

    // Priority: valid -2/-1/0/1/2, default -2 (MIN) when unset or invalid.
    fun notificationPriority(): Int =
        when ((getNotificationOptions()?.get("priority") as? Number)?.toInt() ?: -2) {
            0 -> 0     // DEFAULT
            1 -> 1     // HIGH
            2 -> 2     // MAX
            -1 -> -1   // LOW
            else -> -2 // MIN (-2) or unset/invalid
        }

    /**
     * Priorities 1 and 2 both map to high importance; anything else below 0 maps to low or min.
     */
    fun notificationImportance(): Int =
        when (notificationPriority()) {
            2 -> NotificationManager.IMPORTANCE_HIGH
            1 -> NotificationManager.IMPORTANCE_HIGH
            0 -> NotificationManager.IMPORTANCE_DEFAULT
            -1 -> NotificationManager.IMPORTANCE_LOW
            else -> NotificationManager.IMPORTANCE_MIN
        }

    // 'kind/name' resource path -> id, else the app icon.
    fun notificationSmallIcon(context: Context): Int {
        // A "kind/name" path resolves by resource type and name, so "drawable/ic_stat" looks up
        // ic_stat among drawables; any other shape or an unknown name falls back to the app icon
        // with a warning.
        val path = (getNotificationOptions()?.get("smallIcon") as? String)?.takeIf { it.isNotEmpty() }
        if (path != null) {
            val parts = path.split("/")
            val id = if (parts.size == 2) {
                context.resources.getIdentifier(parts[1], parts[0], context.packageName)
            } else 0
            if (id == 0) BGGeoLogger.warn("notification.icon.missing", "smallIcon not found: $path")
            if (id != 0) return id
        }
        return context.applicationInfo.icon
    }

    // Color string -> color, null when empty/invalid.
    fun notificationColor(): Int? {
        // Accepts Color.parseColor formats such as "#FF0000" or "red"; an invalid string is logged
        // and ignored.
        val color = (getNotificationOptions()?.get("color") as? String)?.takeIf { it.isNotEmpty() } ?: return null
        return runCatching { Color.parseColor(color) }.getOrElse {
            BGGeoLogger.warn("notification.color.invalid", "invalid notification.color: $color")
            null
        }
    }

    /**
     * Handles every continuous fix: checks for a raw stationary exit, feeds GPS speed to the
     * trackers, filters the fix, decides moving or stationary, then adjusts the location request,
     * persists, emits and updates geofence proximity.
     */
    fun onLocationUpdate(location: Location) {
        lastRawFixTime = SystemClock.elapsedRealtime()
        // Raw fix well outside the stationary radius wakes the engine before filtering.
        val stationary = stationaryLocation
        // Subtracting accuracy demands a clear exit: radius 200 and a fix 260 m away with accuracy
        // 50 gives 210 and wakes; accuracy 70 gives 190 and does not.
        if (!isMoving && stationary != null) {
            val radius = (settings["stationaryRadius"] as? Number)?.toFloat() ?: 200.0f
            val accuracy = if (location.hasAccuracy()) location.accuracy else 0.0f
            if (location.distanceTo(stationary) - accuracy > radius) {
                BGGeoLogger.info("wake.stationary.exit", "raw stationary-exit wake: distance=${location.distanceTo(stationary)} accuracy=$accuracy radius=$radius", "BGGeo")
                enterMoving(false)
            }
        }
        // Speed samples are produced only while crashState or distractionState is set. They are
        // dropped when callbackHandler is null.
        if ((crashState.get() != null || distractionState.get() != null) && location.hasSpeed() && location.speed >= 0.0f) {
            // Seconds on the elapsedRealtimeNanos clock, matching the screen-state timestamps on
            // the sampler thread.
            val timestamp = SystemClock.elapsedRealtimeNanos() / 1E9
            val speed = location.speed.toDouble()
            callbackHandler?.post { onCrashSample(timestamp, speed) }
        }
        val filtered: Location? = if ((settings["disableLocationFilter"] as? Boolean) == true) {
            location
        } else {
            // Noise pairs by profile: aggressive 2.0 and 0.5, conservative 0.5 and 2.0, otherwise
            // 1.0 and 1.0, passed to the session as its two noise values.
            val noise = when ((settings["kalmanProfile"] as? String)?.lowercase(Locale.ROOT)) {
                "aggressive" -> 2.0 to 0.5
                "conservative" -> 0.5 to 2.0
                else -> 1.0 to 1.0
            }
            // Settings are read only when the session is created; start and stop of tracking drop
            // it so the next fix rebuilds it.
            val filter = locationFilter ?: run {
                val maxAccuracy = (settings["locationFilterMaxAccuracy"] as? Number)?.toDouble() ?: 100.0
                val maxSpeed = (settings["locationFilterMaxSpeed"] as? Number)?.toDouble() ?: 60.0
                val distanceFilter = (settings["distanceFilter"] as? Number)?.toDouble() ?: 10.0
                val policy = when ((settings["locationFilterPolicy"] as? String)?.lowercase(Locale.ROOT)) {
                    "passthrough" -> TrackingPolicy.PASS_THROUGH
                    "adjust" -> TrackingPolicy.ADJUST
                    else -> TrackingPolicy.CONSERVATIVE
                }
                // Defaults: max accuracy 100 m, max speed 60 m/s, distance filter 10 m,
                // conservative policy.
                TrackingSession(maxAccuracy, maxSpeed, distanceFilter, policy, noise.first, noise.second)
            }.also { locationFilter = it }
            val latitude = location.latitude
            val longitude = location.longitude
            val accuracy = if (location.hasAccuracy()) location.accuracy.toDouble() else -1.0
            val time = location.time
            val speed = if (location.hasSpeed()) location.speed.toDouble() else -1.0
            val bearing = if (location.hasBearing()) location.bearing.toDouble() else -1.0
            var sample = GpsSample(latitude, longitude, accuracy, time, speed, bearing)
            val result = run filter@{
                // Fixes coarser than maxAccuracy are rejected; a fix without accuracy carries -1
                // and passes this gate.
                if (accuracy > filter.maxAccuracy) {
                    return@filter FilterResult(false, "accuracy", latitude, longitude)
                }
                // The first accepted fix becomes the origin of the local east/north frame and
                // seeds both axes at 0 m.
                if (!filter.seeded) {
                    filter.seeded = true
                    filter.lastSample = sample
                    filter.originLatitude = latitude
                    filter.originLongitude = longitude
                    filter.eastFilter.filter(0.0, accuracy)
                    filter.northFilter.filter(0.0, accuracy)
                    return@filter FilterResult(true, "seed", latitude, longitude)
                }
                // Pass-through keeps raw coordinates and only tracks the last sample.
                if (filter.policy == TrackingPolicy.PASS_THROUGH) {
                    filter.lastSample = sample
                    return@filter FilterResult(true, "pass", latitude, longitude)
                }
                val previous = filter.lastSample
                var impliedSpeed = 0.0
                var elapsed = 0.0
                var capped = false
                if (previous != null) {
                    // Seconds between this fix and the last one; zero or negative skips the speed
                    // check.
                    elapsed = (time - previous.timeMs) / 1000.0
                }
                if (previous != null && elapsed > 0.0) {
                    // Haversine distance to the previous sample over the elapsed time.
                    val previousLatitude = previous.latitude
                    val dLat = Math.toRadians(latitude - previousLatitude)
                    val dLon = Math.toRadians(longitude - previous.longitude)
                    val sinLat = Math.sin(dLat / 2)
                    val sinLon = Math.sin(dLon / 2)
                    val h = sinLat * sinLat +
                        Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(previousLatitude)) * sinLon * sinLon
                    // Haversine distance on a 6371 km sphere over elapsed time: 0.001° of latitude
                    // (about 111 m) in 2 s gives about 55.7 m/s, under the 60 m/s default.
                    impliedSpeed = Math.asin(Math.min(1.0, Math.sqrt(h))) * (2 * 6.371E06) / elapsed
                    if (impliedSpeed > filter.maxSpeed) {
                        // The conservative policy drops the jump outright.
                        if (filter.policy == TrackingPolicy.CONSERVATIVE) {
                            return@filter FilterResult(false, "speed", latitude, longitude)
                        }
                        // The adjust policy pulls the fix back along the jump when the gap is at
                        // most 60 s: implied 120 m/s against max 60 gives scale 0.5, halfway
                        // between the two fixes.
                        if (elapsed <= 60.0) {
                            // Pull the fix back along the jump so it matches the maximum speed.
                            val scale = filter.maxSpeed / impliedSpeed
                            val cappedLatitude = (latitude - previous.latitude) * scale + previous.latitude
                            val cappedLongitude = (longitude - previous.longitude) * scale + previous.longitude
                            sample = GpsSample(cappedLatitude, cappedLongitude, accuracy, time, speed, bearing)
                            capped = true
                        }
                    }
                }
                // After more than 60 s the fix restarts the frame: a new origin and both axes
                // reseeded at 0 m.
                if (elapsed > 60.0) {
                    // Long gap: restart both axes from this sample.
                    filter.lastSample = sample
                    filter.originLatitude = sample.latitude
                    filter.originLongitude = sample.longitude
                    val east: AdaptiveFilter = filter.eastFilter
                    east.estimate = 0.0
                    east.needsSeed = true
                    val north: AdaptiveFilter = filter.northFilter
                    north.estimate = 0.0
                    north.needsSeed = true
                    east.filter(0.0, sample.accuracyM)
                    filter.northFilter.filter(0.0, sample.accuracyM)
                    FilterResult(true, "gap", sample.latitude, sample.longitude)
                } else {
                    // Local flat frame: 111320 m per degree of latitude, and longitude scaled by
                    // cos(origin latitude), so at 60° one degree of longitude is about 55660 m.
                    val metersPerDegree = 111320.0
                    val metersPerDegreeLongitude = Math.cos(Math.toRadians(filter.originLatitude)) * metersPerDegree
                    val eastMeters = (sample.longitude - filter.originLongitude) * metersPerDegreeLongitude
                    val northMeters = (sample.latitude - filter.originLatitude) * metersPerDegree
                    // Noise adapts to the reported speed when present, else to maxSpeed for a
                    // capped fix, else to the implied speed.
                    if (sample.speedMps >= 0.0) {
                        impliedSpeed = sample.speedMps
                    } else if (capped) {
                        impliedSpeed = filter.maxSpeed
                    }
                    filter.eastFilter.updateNoise(impliedSpeed, sample.accuracyM, filter.distanceFilter)
                    filter.northFilter.updateNoise(impliedSpeed, sample.accuracyM, filter.distanceFilter)
                    // Each axis is filtered in metres, then converted back to degrees around the
                    // origin.
                    val eastEstimate = filter.eastFilter.filter(eastMeters, sample.accuracyM)
                    val filteredLatitude = filter.northFilter.filter(northMeters, sample.accuracyM) / metersPerDegree + filter.originLatitude
                    val filteredLongitude = eastEstimate / metersPerDegreeLongitude + filter.originLongitude
                    filter.lastSample = sample
                    FilterResult(true, if (capped) "capped" else "ok", filteredLatitude, filteredLongitude)
                }
            }
            if (!result.accepted) {
                null
            } else {
                // The copy keeps time, speed, accuracy and other fields; only the coordinates are
                // replaced.
                Location(location).apply {
                    this.latitude = result.latitude
                    this.longitude = result.longitude
                }
            }
        }
        // A rejected fix changes no motion state and produces no payload.
        if (filtered == null) {
            BGGeoLogger.debug("filter.reject", "fix rejected by filter: acc=${location.accuracy} isMoving=$isMoving", "BGGeo")
            return
        }
        // Speed in m/s, 0 when the fix has none; it also drives the next location request.
        val speed = if (filtered.hasSpeed()) filtered.speed else 0.0f
        lastSpeed = speed
        lastAcceptedFixTime = SystemClock.elapsedRealtime()
        val stationaryNow = stationaryLocation
        // Unlike the raw check, this test does not subtract accuracy.
        val outsideStationary = if (stationaryNow != null) {
            filtered.distanceTo(stationaryNow) > ((settings["stationaryRadius"] as? Number)?.toFloat() ?: 200.0f)
        } else {
            false
        }
        val anchor = anchorLocation
        // The countdown is abandoned once a fix is more than 50 m from where it was armed.
        val leftAnchor = checkAnchorDistance && anchor != null && filtered.distanceTo(anchor) > 50.0f
        // With a fresh activity update, GPS only switches to moving, above 4 m/s or outside the
        // stop area or anchor; stopping is left to onActivityUpdate.
        if (activityUpdateTime > 0L && SystemClock.elapsedRealtime() - activityUpdateTime < 90000L) {
            // Recent activity update: only clear motion switches to moving.
            if (speed > 4.0f || outsideStationary || leftAnchor) {
                gpsMoving = false
                clearMotionState()
                if (!isMoving) {
                    enterMoving(false)
                }
            }
        } else if (!(speed > 0.75f) && !outsideStationary && !leftAnchor) {
            if (isMoving) {
                armStopCountdown()
            }
        } else {
            gpsMoving = false
            clearMotionState()
            if (!isMoving) {
                enterMoving(false)
            }
        }
        // Called for every accepted fix; applyLocationRequest re-requests only when the computed
        // parameters change.
        applyLocationRequest(speed.toDouble(), isMoving)
        // The first accepted fix after leaving dormancy carries dormantExit, then the flag clears.
        val extras = if (dormantExitPending) {
            dormantExitPending = false
            JSONObject().put("dormantExit", true)
        } else {
            null
        }
        // Persisted with the fix's own time.
        val body = processLocation(filtered, true, extras, false, null, filtered.time)
        playDebugSound("debug_location")
        emit("location", body)
        // App geofence proximity follows each accepted fix.
        AppGeofenceManager.updateProximity(filtered)
    }

    /**
     * Exit of the stationary geofence starts a moving session when parked.
     */
    fun onGeofenceExit() {
        BGGeoLogger.info("wake.region.exit", "onGeofenceExit: isMoving=$isMoving", "BGGeo")
        if (!isMoving) {
            enterMoving(false)
        }
    }

    /**
     * Needs tracking enabled; either direction runs its transition even when already in that
     * state, which re-emits motionchange.
     */
    fun changePace(isMoving: Boolean): Boolean {
        if (!enabled) return false
        BGGeoLogger.info("pace.change", "changePace($isMoving)", "BGGeo")
        if (isMoving) {
            enterMoving(false)
        } else {
            enterStationary()
        }
        return true
    }

    // -------------------------------------------------------------------------
    // GPS compass
    // -------------------------------------------------------------------------

    fun startHeading(options: JSONObject?) {
        // Defaults: smoothing 120 ms, minimum interval 40 ms, minimum change 0.5°; a previous
        // compass is stopped first.
        stopHeading()
        val tuning = SmoothingTuning(
            optDouble("smoothingTauMs", options) ?: 120.0,
            optDouble("minIntervalMs", options) ?: 40.0,
            optDouble("minDeltaDeg", options) ?: 0.5)
        val c = BGGeoCompass(appContext, tuning) { heading, accuracy, raw ->
            emitHeading(heading, accuracy, raw)
        }
        // Seed the compass with the latest cached fix before it starts.
        c.updateLocation(previousLocation)
        // A compass that fails to start is not stored, so stopHeading has nothing to stop.
        if (!c.start(appForeground)) {
            return
        }
        compass.set(c)
        c.setForeground(appForeground)
    }

    fun stopHeading() {
        // getAndSet lets only one caller stop a given compass.
        compass.getAndSet(null)?.stop()
    }

    /**
     * Maps the recognition type code to a name: 7 gives "walking", 4 and 6 give "unknown". It
     * returns true only when the confidence reaches the threshold and the name is a trigger
     * activity.
     */
    fun isMovingActivity(type: Int, confidence: Int): Boolean {
        if ((settings["disableMotionActivityUpdates"] as? Boolean) == true) {
            return false
        }
        val trigger = activityConfig ?: loadActivityConfig().also { activityConfig = it }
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
        return confidence >= trigger.threshold && trigger.triggerActivities.contains(name)
    }
    /**
     * Records the activity and either schedules a move into the moving state or decides whether to
     * stop.
     */
    fun onActivityUpdate(type: Int, confidence: Int) {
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
        // While a distraction tracker is attached, its motion state is updated on the callback
        // thread.
        if (distractionState.get() != null) {
            // Walking at 70 counts as moving for the tracker; in_vehicle at 90 does not, as it is
            // not in movingActivities.
            val moving = name in movingActivities && confidence >= 66
            val timestamp = SystemClock.elapsedRealtimeNanos() / 1e9
            callbackHandler?.post { updateDistractionMotion(timestamp, !moving) }
        }
        // A trigger activity cancels any stop countdown and, when stationary, schedules the
        // transition; the default delay of 0 ms runs it on the next main-loop pass.
        if (confidence >= cfg.threshold && name in cfg.triggerActivities) {
            // Moving activity detected.
            gpsMoving = false
            clearMotionState()
            if (!isMoving) {
                // Enter the moving state after the configured delay.
                val delay = ((settings["motionTriggerDelay"] as? Number)?.toLong() ?: 0L).coerceAtLeast(0L)
                // Replacing the pending runnable keeps at most one trigger scheduled.
                pendingRunnable?.let { mainHandler.removeCallbacks(it) }
                pendingRunnable = Runnable { exitMoving() }
                mainHandler.postDelayed(pendingRunnable!!, delay)
            }
        } else {
            // A non-trigger activity cancels the pending trigger; a moving engine stops when no
            // fix was accepted in the last 60 s or 4 m or less was covered since the last stop.
            // Fix 20 s ago with 150 m stays moving; fix 90 s ago stops.
            pendingRunnable?.let { mainHandler.removeCallbacks(it) }
            pendingRunnable = null
            val recentGps = lastAcceptedFixTime > 0 &&
                (SystemClock.elapsedRealtime() - lastAcceptedFixTime) < 60000L
            if (isMoving && (!recentGps || accumulatedDistance <= 4.0f)) {
                enterStationary()
            }
        }
    }

    /**
     * Before API 29 activity recognition needs no runtime permission, so it counts as granted.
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
        // Uses the wall clock: the default 1800 s interval fires 1800000 ms from now, and the
        // interval is never under 60 s.
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val triggerAt = System.currentTimeMillis() + dormantWakeIntervalMs()
        runCatching {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAt,
                dormantWakeIntent,
            )
        }.onSuccess {
            BGGeoLogger.debug("dormant.alarm.arm", "dormant wake in ${dormantWakeIntervalMs() / 1000}s", "BGGeo")
        }.onFailure {
            BGGeoLogger.warn("dormant.alarm.fail", "dormant wake schedule failed: ${it.message}", "BGGeo")
        }
    }

    /**
     * Cancels through the same PendingIntent used to arm the wake.
     */
    internal fun cancelDormantWake() {
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        runCatching { alarmManager.cancel(dormantWakeIntent) }
    }

    /**
     * Re-runs the dormant gates with fresh state and enters dormancy only if they still hold.
     */
    fun onDormantGraceElapsed() {
        val enabledNow = enabled
        val moving = isMoving
        val dormantAllowed = dormantOnStationary()
        val background = hasBackground()
        // Dormancy needs tracking on, no movement, the dormant setting and background permission
        // at the moment the grace ends.
        if (enabledNow && !moving && dormantAllowed && background) {
            enterDormant()
            return
        }
        BGGeoLogger.debug(
            "dormant.grace.skip",
            "grace elapsed: enabled=$enabled isMoving=$isMoving dormant=$isDormant",
            "BGGeo",
        )
    }

    /** Starts the location service as a foreground service; returns false when the start is refused. */
    fun requestForegroundServiceFromReceiver(context: Context): Boolean =
        runCatching {
            // serviceStartRequested is set only when the start call did not throw.
            ContextCompat.startForegroundService(context, Intent(context, LocationService::class.java))
            serviceStartRequested = true
            true
        }.getOrElse {
            BGGeoLogger.warn("dormant.fgs.fail", "receiver FGS start refused: ${it.message}", "BGGeo")
            false
        }

    /**
     * Stops the watch loop; while moving it also arms the stationary geofence around the latest
     * fix.
     */
    fun onTaskRemoved() {
        val anchor = previousLocation
        BGGeoLogger.info(
            "service.task.removed",
            "onTaskRemoved: isMoving=$isMoving anchor=${anchor != null} watch=${watchRunnable != null}",
            "BGGeo",
        )
        // Stop the watch loop; keep the anchor and hand it to the stationary geofence while moving.
        stopWatch()
        if (anchor != null && isMoving) addStationaryGeofence(anchor)
    }

    /**
     * Adds app geofences. A validation failure rejects the call with `INVALID_GEOFENCE`.
     */
    fun addGeofences(geofences: JSONArray?, callback: BGGeoCallback) {
        // A license failure answers with its code and adds nothing.
        licenseError?.let { callback.error(it, "BGeo license check failed ($it)"); return }
        // Non-object entries are skipped; a null array gives an empty list.
        val list = (0 until (geofences?.length() ?: 0)).mapNotNull { geofences?.opt(it) as? JSONObject }
        // A non-null result from add means validation failed, reported as INVALID_GEOFENCE.
        AppGeofenceManager.add(list)?.let { callback.error("INVALID_GEOFENCE", "geofence validation failed"); return }
        callback.success(null)
    }

    /**
     * The callback always succeeds, whether or not the identifier existed.
     */
    fun removeGeofence(identifier: String, callback: BGGeoCallback) {
        AppGeofenceManager.remove(identifier)
        callback.success(null)
    }

    fun removeGeofences(callback: BGGeoCallback) {
        AppGeofenceManager.removeAll()
        callback.success(null)
    }

    /**
     * Lists what GeofenceStore holds.
     */
    fun getGeofences(callback: BGGeoCallback) {
        callback.success(JSONObject().put("geofences", JSONArray(GeofenceStore.all())))
    }

    /**
     * Answers with exists true or false.
     */
    fun geofenceExists(identifier: String, callback: BGGeoCallback) {
        callback.success(JSONObject().put("exists", GeofenceStore.exists(identifier)))
    }

    /**
     * One app-geofence event with the full location payload and geofence extras. Without a
     * triggering fix the last anchor is used, else a location at the geofence centre.
     */
    fun emitAppGeofenceEvent(identifier: String, action: String, geofence: JSONObject, triggering: Location?) {
        // Fallback order: triggering fix, latest fix, then a synthetic location at the geofence
        // centre stamped now.
        val location = triggering ?: previousLocation ?: Location("geofence").apply {
            latitude = geofence.optDouble("latitude"); longitude = geofence.optDouble("longitude")
            time = System.currentTimeMillis()
        }
        // Built with event "geofence" and the location's own time.
        val locationJson = buildLocationPayload(
            location,
            null,
            false,
            "geofence",
            location.time,
        )
        // The persisted copy carries the geofence block; the emitted event keeps the location untouched.
        val dataJson = JSONObject(locationJson.toString()).put("geofence", JSONObject()
            .put("identifier", identifier).put("action", action))
        // Geofence extras are nested inside the persisted geofence block.
        geofence.optJSONObject("extras")?.let { dataJson.getJSONObject("geofence").put("extras", it) }
        // The persisted record is a deep copy carrying the geofence block.
        BGGeoHttpStore.persist(dataJson)
        // The emitted event keeps the location payload without the geofence block and adds the
        // identifier, action and extras at top level.
        emit("geofence", JSONObject().put("identifier", identifier).put("action", action)
            .put("location", locationJson).put("extras", geofence.optJSONObject("extras") ?: JSONObject()))
        playDebugSound("debug_location")
    }

    /**
     * Starts a repeating watch loop. With a [licenseError] a `locationerror` event is emitted instead.
     */
    fun startWatch(options: JSONObject?) {
        // The watch does not start and the error is reported as an event.
        if (licenseError != null) {
            emit(
                "locationerror", JSONObject().put("code", licenseError)
                    .put("message", "Tracking is not licensed"),
            )
            return
        }
        stopWatch()
        // Interval in ms, truncated and at least 1: 2500.7 gives 2500.
        watchIntervalMs = (options?.takeIf { it.has("interval") }?.getDouble("interval") ?: 1000.0)
            .toLong().coerceAtLeast(1L)
        watchExtras = options?.optJSONObject("extras")
        watchAccuracy = if (options?.has("desiredAccuracy") == true) options.getInt("desiredAccuracy") else null
        watchPersist = if (options?.has("persist") == true) options.getBoolean("persist") else true
        val runnable = WatchRunnable()
        watchRunnable = runnable
        // The first tick runs on the next main-loop pass, then every interval.
        mainHandler.post(runnable) // first run immediately
    }

    /**
     * Halts the watch loop and resets its options. Safe to call when no watch is running.
     */
    fun stopWatch() {
        // Removes only the current runnable; resets the options to defaults.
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
            // trackingMode is always 1.
            put("trackingMode", 1)
            put("isMoving", isMoving)
            put("odometer", odometer)
            put("geofenceCount", AppGeofenceManager.monitoredCount())
            put("lastGeofenceError", AppGeofenceManager.lastError ?: JSONObject.NULL)
            put("connected", BGGeoHttpStore.isConnected())
            // trackingActive is true while a continuous request is applied.
            put("trackingActive", appliedRequest != null)
            put("authorization", numericStatus())
            // Ages are in seconds, JSON null before the first fix: 4500 ms gives 4.5.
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
            put("dormant", isDormant)
        }
    }

    /** Delivers an event through the registered [eventEmitter]; without one, only
     *  [headlessEvents] are forwarded to the headless path and the rest are dropped. */
    fun emit(name: String, body: JSONObject) {
        // With an emitter set, every event goes to it and the headless path is skipped.
        eventEmitter?.let {
            it(name, body)
            return
        }
        // Without an emitter only the listed events reach the headless dispatcher; location,
        // heading, authorization and others are dropped.
        if (name in headlessEvents) {
            dispatchHeadless(name, body)
        }
    }

    fun hasFineOrCoarse(): Boolean = hasLocationPermission()

    /**
     * Before API 29 there is no separate background permission, so foreground access counts.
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
        // Background access is checked first, so it reports 3 even though foreground access is
        // also held.
        hasBackground() -> 3
        hasFineOrCoarse() -> 4
        else -> 0
    }

    /** `providerState` payload. `accuracyAuthorization` is 0 when fine location is granted, 1 otherwise. */
    fun providerState(): JSONObject {
        // No LocationManager reports both providers as disabled.
        val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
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
            // accuracyAuthorization is 0 with fine location, 1 with coarse only or none.
            put("accuracyAuthorization", if (fine) 0 else 1)
        }
    }

    /** Emits the current provider state as `providerchange`. */
    fun emitProviderChange() = emit("providerchange", providerState())

    /**
     * False before init or without PowerManager.
     */
    fun isPowerSaveMode(): Boolean {
        if (!::appContext.isInitialized) return false
        val pm = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return pm.isPowerSaveMode
    }

    /**
     * Handles one dormant wake alarm: takes a fresh fix, persists and uploads it, and calls
     * rawDone exactly once through the finished flag. The 9.5 s hard timeout completes the wake
     * even if the fix or upload hangs.
     */
    internal fun takeDormantFix(rawDone: () -> Unit) {
        val finished = java.util.concurrent.atomic.AtomicBoolean(false)
        val hardTimeout = arrayOfNulls<Runnable>(1)
        // Completes the wake exactly once and cancels the overall timeout.
        fun finish() = runOnce(finished, hardTimeout, rawDone)
        val hardTimeoutRunnable = Runnable { onWindowEnd(finished, hardTimeout, rawDone) }
        hardTimeout[0] = hardTimeoutRunnable
        // The hard window is longer than the 7 s fix timeout, but upload retries (2 s then 5 s)
        // can outlast it; whichever completes first ends the wake.
        mainHandler.postDelayed(hardTimeoutRunnable, 9500L)

        if (licenseError != null) {
            BGGeoLogger.error("license.blocked", "takeDormantFix blocked: license $licenseError", "BGGeo")
            finish()
            return
        }
        // With the dormant setting off, a successful foreground start resumes normal tracking; a
        // refusal continues as a dormant wake.
        if (!dormantOnStationary()) {
            if (ensureForegroundService()) {
                BGGeoLogger.info("dormant.wake.flagoff", "dormant wake: flag off, LocationService resuming", "BGGeo")
                leaveDormant()
                finish()
                return
            }
            BGGeoLogger.info("dormant.wake.flagoff", "dormant wake: flag off but FGS start refused; staying dormant", "BGGeo")
        }
        // The next wake is armed before the fix is tried, so the chain of wakes continues even if
        // this one fails.
        scheduleDormantWake()
        if (!hasLocationPermission()) {
            BGGeoLogger.warn("dormant.wake.nopermission", "dormant wake: no location permission", "BGGeo")
            finish()
            return
        }

        // fixSettled guards the fix attempt; finished and hardTimeout guard the whole wake.
        val fixSettled = java.util.concurrent.atomic.AtomicBoolean(false)
        val fixOk = java.util.concurrent.atomic.AtomicBoolean(false)
        val fixTimeout = arrayOfNulls<Runnable>(1)
        // The single-fix attempt is settled once, whichever of result, failure or timeout comes
        // first; a fix is processed and uploaded before the wake completes.
        val fixTimeoutRunnable = Runnable { handleDormantTimeout(fixSettled, fixTimeout, fixOk, finished, hardTimeout, rawDone) }
        fixTimeout[0] = fixTimeoutRunnable
        mainHandler.postDelayed(fixTimeoutRunnable, DORMANT_WAKE_TIMEOUT_MS)

        // Balanced power, no cached fix accepted (age 0), and the same 7 s limit as the fix
        // timeout.
        val request = CurrentLocationRequest.Builder()
            .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
            .setMaxUpdateAgeMillis(0L)
            .setDurationMillis(DORMANT_WAKE_TIMEOUT_MS)
            .build()
        try {
            fusedClient.getCurrentLocation(request, null)
                .addOnSuccessListener { loc: Location? -> postDormantFix(fixSettled, fixTimeout, fixOk, finished, hardTimeout, rawDone, loc) }
                .addOnFailureListener { handleDormantFailure(fixSettled, fixTimeout, fixOk, finished, hardTimeout, rawDone, it) }
        } catch (e: SecurityException) {
            mainHandler.post { finishDormantNoFixLater(fixSettled, fixTimeout, fixOk, finished, hardTimeout, rawDone) }
        }
    }

    /**
     * Collects a few fixes, or reuses a fresh enough cached one, and answers with the best;
     * license and permission failures answer at once.
     */
    fun getCurrentPosition(options: JSONObject?, callback: BGGeoCallback) {
        val blocked = licenseError
        if (blocked != null) { callback.error(blocked, "Tracking is not licensed"); return }
        if (!hasLocationPermission()) {
            callback.error("1", "Location permission denied")
            return
        }

        // persist defaults to false.
        val persist = options?.has("persist") == true && options.getBoolean("persist")
        val extras = options?.optJSONObject("extras")

        // Defaults: 3 samples (at least 1) and a 30 s timeout.
        val samples = if (options?.has("samples") == true) options.getInt("samples").coerceAtLeast(1) else 3
        val timeoutSec = if (options?.has("timeout") == true) options.getDouble("timeout") else 30.0
        val maximumAge: Double? = if (options?.has("maximumAge") == true) options.getDouble("maximumAge") else null
        val desiredAccuracy: Int? =
            if (options?.has("desiredAccuracy") == true) options.getInt("desiredAccuracy") else null

        // Accuracy in metres picks the priority: unset or 10 or less is high, up to 100 balanced,
        // above that low power; 50 gives balanced.
        val priority = when {
            desiredAccuracy == null || desiredAccuracy <= 10 -> Priority.PRIORITY_HIGH_ACCURACY
            desiredAccuracy <= 100 -> Priority.PRIORITY_BALANCED_POWER_ACCURACY
            else -> Priority.PRIORITY_LOW_POWER
        }

        // If a cached location exists and is within maximumAge, return it immediately
        val cached = previousLocation
        // maximumAge is in ms and compared with the fix's wall time: maximumAge 5000 with a 3 s
        // old fix answers at once.
        if (maximumAge != null && cached != null) {
            val age = System.currentTimeMillis() - cached.time
            if (age <= maximumAge) {
                callback.success(processLocation(cached, persist, extras, true, null, cached.time))
                return
            }
        }

        // One update per second, with no minimum interval, stopping after the sample count.
        val request = LocationRequest.Builder(priority, 1000L)
            .setMinUpdateIntervalMillis(0L)
            .setMaxUpdates(samples)
            .setWaitForAccurateLocation(false)
            .build()

        // Milliseconds on the elapsedRealtime clock, used only for the sample log.
        val startMs = SystemClock.elapsedRealtimeNanos() / 1_000_000
        val collected = ArrayList<Location>()
        val done = java.util.concurrent.atomic.AtomicBoolean(false)
        // Resolved after both definitions; allows requestLocationPositionChecked to self-remove
        val callbackRef = arrayOfNulls<LocationCallback>(1)
        val timeoutRef = arrayOfNulls<Runnable>(1)

        val locationCallback = CurrentPositionCallback(
            persist, startMs, collected, samples,
            done, callbackRef, timeoutRef, callback, extras
        )
        // The callback reaches itself through this slot so finishPositionRequest can remove it.
        callbackRef[0] = locationCallback

        val timeoutMs = (timeoutSec * 1000).toLong()
        // The timeout answers with whatever was collected; nothing collected gives 408.
        val timeoutRunnable = Runnable {
            requestLocationPositionChecked(done, callbackRef, timeoutRef, collected, callback, persist, extras)
        }
        timeoutRef[0] = timeoutRunnable
        mainHandler.postDelayed(timeoutRunnable, timeoutMs)

        try {
            // Updates arrive on the main looper, so the callback and the timeout run on one
            // thread.
            fusedClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
        } catch (e: SecurityException) {
            mainHandler.post {
                requestLocationPositionOrFail(done, callbackRef, timeoutRef, collected, callback, persist, extras)
            }
        }
    }

    /**
     * Clearing lastLocation makes the next counted fix start a new leg instead of adding the gap.
     */
    fun setOdometer(value: Double, callback: BGGeoCallback) {
        odometer = value
        lastLocation = null
        persistOdometer()
        val cached = previousLocation
        if (cached != null) {
            // Answered with a sample payload labelled "odometer", which is not persisted.
            callback.success(buildLocationPayload(cached, null, true, "odometer", cached.time))
        } else {
            // Without a cached fix, a one-sample position request answers the callback, with
            // persist off by default.
            getCurrentPosition(JSONObject().put("samples", 1), callback)
        }
    }

    /**
     * Needs the continuous callback; it returns when continuous updates are not running.
     */
    fun applyLocationRequest(speedKmh: Double, isMoving: Boolean) {
        val cb = continuousCallback ?: return

        // The motion profile is built once from settings and reused until startTracking clears it.
        val orig = motionConfig ?: run {
            // Fallback: build from settings when no motion config exists yet
            val distanceFilter = (settings["distanceFilter"] as? Number)?.toDouble() ?: 10.0
            val elasticityMultiplier = (settings["elasticityMultiplier"] as? Number)?.toDouble() ?: 1.0
            val disableElasticity = (settings["disableElasticity"] as? Boolean) ?: false
            val motionDelayMs = (settings["locationUpdateInterval"] as? Number)?.toLong() ?: 1000L
            val stationaryDelayMs = (settings["stationaryLocationUpdateInterval"] as? Number)?.toLong() ?: 30000L
            val configAccuracy = (settings["desiredAccuracy"] as? Number)?.toInt()
            // desiredAccuracy in metres picks the moving accuracy: unset or 10 or less is high, up
            // to 100 balanced, above that low.
            val motAcc = when {
                configAccuracy == null || configAccuracy <= 10 -> LocationAccuracy.HIGH
                configAccuracy <= 100 -> LocationAccuracy.BALANCED
                else -> LocationAccuracy.LOW
            }
            // The stationary accuracy is a name, defaulting to BALANCED for a missing or unknown
            // value.
            val statAcc = when ((settings["stationaryDesiredAccuracy"] as? String)?.uppercase(Locale.US)) {
                "HIGH" -> LocationAccuracy.HIGH; "BALANCED" -> LocationAccuracy.BALANCED
                "LOW" -> LocationAccuracy.LOW; else -> LocationAccuracy.BALANCED
            }
            MotionConfig(distanceFilter, elasticityMultiplier, disableElasticity,
                motionDelayMs, stationaryDelayMs, motAcc, statAcc).also { motionConfig = it }
        }

        val target = if (isMoving) {
            // Distance filter grows with speed in 5 km/h steps unless elasticity is disabled
            val distanceFilterM = if (!(speedKmh <= 0.0) && !orig.disableElasticity) {
                val steps = (Math.floor(speedKmh / 5.0 + 0.5) * 5.0 / 5.0).coerceAtLeast(0.0)
                orig.distanceFilter * orig.elasticityMultiplier * steps + orig.distanceFilter
            } else {
                orig.distanceFilter
            }
            LocationRequestParams(orig.movingAccuracy, orig.motionDelayMs, distanceFilterM)
        } else {
            LocationRequestParams(orig.stationaryAccuracy, orig.stationaryDelayMs, orig.distanceFilter)
        }

        // When the target equals the applied request, nothing is requested again.
        if (target == appliedRequest) return

        val priority = when (target.accuracy) {
            LocationAccuracy.HIGH -> Priority.PRIORITY_HIGH_ACCURACY
            LocationAccuracy.BALANCED -> Priority.PRIORITY_BALANCED_POWER_ACCURACY
            LocationAccuracy.LOW -> Priority.PRIORITY_LOW_POWER
        }
        // Interval in ms from the profile; a negative distance filter is raised to 0.
        val newReq = LocationRequest.Builder(priority, target.intervalMs)
            .setMinUpdateDistanceMeters(target.distanceFilterM.toFloat().coerceAtLeast(0f))
            .build()
        try {
            // Requesting again with the same callback replaces the previous request instead of
            // adding a second one.
            fusedClient.requestLocationUpdates(newReq, cb, Looper.getMainLooper())
            appliedRequest = target
            BGGeoLogger.debug("track.request", "applyLocationRequest: accuracy=${target.accuracy} intervalMs=${target.intervalMs} distanceFilterM=${target.distanceFilterM} (isMoving=$isMoving)", "BGGeo")
        } catch (e: SecurityException) {
            BGGeoLogger.warn("track.request.fail", "applyLocationRequest: SecurityException ${e.message}", "BGGeo")
        }
    }

    /**
     * Only numeric values count: a string such as "120" gives null, so the caller's default
     * applies.
     */
    fun optDouble(key: String, obj: JSONObject?): Double? =
        (obj?.opt(key) as? Number)?.toDouble()

    /**
     * Payload is { isPowerSaveMode }, read again when the broadcast arrives.
     */
    private fun onPowerSaveChange() {
        emit("powersavechange", JSONObject().put("isPowerSaveMode", isPowerSaveMode()))
    }

    /** Collects fixes for getCurrentPosition until [samples] have come, then answers with the best. */
    private class CurrentPositionCallback(
        private val persist: Boolean,
        private val startMs: Long,
        private val collected: ArrayList<Location>,
        private val samples: Int,
        private val done: java.util.concurrent.atomic.AtomicBoolean,
        private val callbackRef: Array<LocationCallback?>,
        private val timeoutRef: Array<Runnable?>,
        private val callback: BGGeoCallback,
        private val extras: JSONObject?
    ) : LocationCallback() {
        /**
         * Fixes that arrive after the request finished are ignored; a batched result adds all its
         * locations at once, so the count can pass the sample count.
         */
        override fun onLocationResult(result: LocationResult) {
            if (done.get()) return
            collected.addAll(result.locations)
            BGGeoLogger.debug(
                "position.sample",
                "getCurrentPosition: ${collected.size}/$samples samples after ${SystemClock.elapsedRealtime() - startMs}ms",
                "BGGeo"
            )
            // Reaching the sample count answers with the best fix collected so far.
            if (collected.size >= samples) {
                requestLocationPositionChecked(done, callbackRef, timeoutRef, collected, callback, persist, extras)
            }
        }
    }

    /** Runs [watchTick] now and then every [watchIntervalMs] until [stopWatch]. */
    private class WatchRunnable : Runnable {
        /**
         * A runnable replaced or stopped by stopWatch no longer matches watchRunnable and ends its
         * loop.
         */
        override fun run() {
            if (watchRunnable !== this) return
            watchTick()
            // The next tick is posted after this one starts its asynchronous request, so ticks do
            // not wait for the previous answer.
            mainHandler.postDelayed(this, watchIntervalMs)
        }
    }

    /** Emits `heartbeat` with the latest location every [intervalMs] until removed. */
    private class StartHeartbeatRunnable(private val intervalMs: Long) : Runnable {
        /**
         * A replaced runnable stops here; the heartbeat goes out without a location when no fix
         * exists yet, and it is not persisted.
         */
        override fun run() {
            if (heartbeatRunnable !== this) return
            val body = JSONObject()
            previousLocation?.let { body.put("location", buildLocationPayload(it, null, false, "heartbeat", it.time)) }
            emit("heartbeat", body)
            mainHandler.postDelayed(this, intervalMs)
        }
    }

    /** Screen on/off/user-present broadcasts, handed to the sampler thread. */
    private class ScreenReceiver(private val handler: Handler) : BroadcastReceiver() {
        /**
         * Screen on and user present both count as on; only screen off counts as off.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val on = intent.action != Intent.ACTION_SCREEN_OFF
            handler.post { updateScreenState(on) }
        }
    }

    /** Turns accelerometer samples (m/s², converted to g) into crash and distraction decisions. */
    private class CrashSamplerListener : SensorEventListener {
        /**
         * Divides by standard gravity so a device at rest reads about 1 g on its vertical axis:
         * 19.6 m/s² gives about 2.0 g; the timestamp is converted to seconds.
         */
        override fun onSensorChanged(event: SensorEvent) {
            val sample = AccelSample(
                event.timestamp / 1e9,
                event.values[0] / SensorManager.GRAVITY_EARTH.toDouble(),
                event.values[1] / SensorManager.GRAVITY_EARTH.toDouble(),
                event.values[2] / SensorManager.GRAVITY_EARTH.toDouble()
            )
            // Each sample goes to the crash tracker first, then to the distraction tracker, on the
            // sampler thread.
            crashState.get()?.let { handleCrashState(it.evaluateSample(sample)) }
            distractionState.get()?.let { handleDistraction(it.evaluateSample(sample)) }
        }

        /**
         * Accuracy changes of the accelerometer are ignored.
         */
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }
}
