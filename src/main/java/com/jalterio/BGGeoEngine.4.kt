package com.jalterio

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import com.jalterio.internal.ActivityTrigger
import com.jalterio.internal.CrashDecision
import com.jalterio.internal.CrashPhase
import com.jalterio.internal.CrashTracker
import com.jalterio.internal.DistractionDecision
import com.jalterio.internal.DistractionPhase
import com.jalterio.internal.DistractionTracker
import com.jalterio.internal.EpisodeTuning
import com.jalterio.internal.ImpactTuning
import com.jalterio.internal.SampleBuffer
import com.google.android.gms.location.ActivityRecognitionClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToLong
import org.json.JSONObject

object BGGeoEngine {

  val settings = HashMap<String, Any?>()

  /**
   * This job id is cancelled in leaveDormant. It must not collide with other job ids in the app.
   */
  internal const val DORMANT_JOB_ID = 185

  @SuppressLint("UnspecifiedImmutableFlag")
  private val alarmPendingIntent: PendingIntent by lazy {
    PendingIntent.getBroadcast(
      appContext,
      0,
      Intent(appContext, DormantAlarmReceiver::class.java),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  lateinit var appContext: Context

  private val mainHandler = Handler(Looper.getMainLooper())

  @Volatile
  var serviceStarted = false

  @Volatile
  internal var isDormant = false
    private set

  var odometer = 0.0
  private var savedOdometer = 0.0
  private var lastLocation: Location? = null
  private var previousLocation: Location? = null

  private val sampleBuffer = SampleBuffer()

    var enabled: Boolean = false
      
      
      
      private var isMoving: Boolean = false

    var gpsMoving: Boolean = false

    var activityType: String = "unknown"

    var accumulatedDistance: Float = 0f

  private var activityConfig: ActivityTrigger? = null

  var checkAnchorDistance: Boolean = false

  private var stationaryLocation: Location? = null
  private val heartbeatTask = Runnable { heartbeatTick() }
  private var heartbeatRunnable: Runnable? = null

    private var lastRawFixTime = 0L

  private val crashState = AtomicReference<CrashTracker?>(null)
  @Volatile private var crashThread: HandlerThread? = null
  @Volatile private var callbackHandler: Handler? = null
  @Volatile private var crashSamplerListener: android.hardware.SensorEventListener? = null

  private val dataSink = AtomicReference<DistractionTracker?>(null)
  @Volatile private var screenReceiver: BroadcastReceiver? = null
  private var distractionOpen = false
  private var distractionCause = ""
  private var lastGateLogMs = 0L
  @Volatile private var deltaDeltaSeconds: Long = 0L
  @Volatile private var deltaCountType: String = "h"
  private val pendingDistraction = AtomicReference<JSONObject?>(null)
  
  
  @Volatile var appForeground: Boolean = true
    private set

  private fun enterStationary(): Unit {
    BGGeoLogger.info("motion.stationary", "enterStationary", "BGGeo")
    isMoving = false
    gpsMoving = false
    checkAnchorDistance = false
    accumulatedDistance = 0f
    activityType = "still"
    // An open episode is force-closed here, so it is emitted before motion stops.
    closeDistractionEpisode()
    stopActivityTracking()
    playDebugSound("debug_motionchange_false")

    val stopLoc = previousLocation
    stationaryLocation = stopLoc

    if (stopLoc != null) {
      emit("location", processLocation(stopLoc, true, null, false, "motionchange", System.currentTimeMillis()))
    }

    
    val anchor = previousLocation
    // Without a last fix, no geofence can be placed, so the location request is changed instead.
    if (anchor != null) {
      addStationaryGeofence(anchor)
    } else {
      applyLocationRequest(0.0, false)
    }

    val payload = JSONObject()
    payload.put("isMoving", isMoving)
    val loc = previousLocation
    if (loc != null) {
      payload.put("location", buildLocationPayload(loc, null, false, "motionchange", loc.time))
    }
    emit("motionchange", payload)
  }

  private fun startCrashSampler() {
    if (!enabled) return
    
    stopActivityTracking()
    closeDistractionEpisode()

    
    
    // A missing map or a non-Boolean "enabled" counts as off. Activity tracking and any open
    // episode are already stopped before this early return.
    val crashOn = (settings["crashDetection"] as? Map<*, *>)?.get("enabled") as? Boolean == true
    val distractionOn = (settings["distractionDetection"] as? Map<*, *>)?.get("enabled") as? Boolean == true
    if (!crashOn && !distractionOn) return
    // With no sensor service or accelerometer, the method returns without setting the trackers or
    // starting the thread.
    val sensorManager = appContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
    val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return

    
    val crash: CrashTracker?
    if (crashOn) {
      val crashSettings = settings["crashDetection"] as? Map<*, *>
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
      val tuning =
        EpisodeTuning(
          (distractionSettings?.get("minSpeed") as? Number)?.toDouble() ?: 5.0,
          (distractionSettings?.get("minEpisodeSec") as? Number)?.toDouble() ?: 5.0
        )
      data = DistractionTracker(tuning)
    } else {
      data = null
    }
    dataSink.set(data)
    distractionOpen = false
    distractionCause = ""
    lastGateLogMs = 0L

    // Sensor samples and screen broadcasts are delivered on this thread, so the tracker state is
    // touched off the main thread.
    val thread = HandlerThread("bgeo-crash").also { it.start() }
    crashThread = thread
    val handler = Handler(thread.looper)
    callbackHandler = handler

    
    
    
    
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
      
      
      // The receiver is registered once; later arms reuse it.
      if (screenReceiver == null) {
        val receiver = ScreenReceiver(handler)
        screenReceiver = receiver
        val filter = IntentFilter().apply {
          addAction(Intent.ACTION_SCREEN_ON)
          addAction(Intent.ACTION_SCREEN_OFF)
          addAction(Intent.ACTION_USER_PRESENT)
        }
        androidx.core.content.ContextCompat.registerReceiver(
          appContext, receiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED
        )
      }
      
      
      // The current screen state is read now and replayed on the sampler thread, so the tracker
      // does not wait for the next screen broadcast.
      val isOn = isScreenOn()
      handler.post { handleScreenState(isOn) }
    }
    BGGeoLogger.debug(
      "crash.arm",
      "accel sampler armed (50 Hz) crash=${if (crashOn) "on" else "off"} distraction=${if (distractionOn) "on" else "off"}",
      "BGGeo"
    )
  }

  private fun handleCrashState(r: CrashDecision) {
    when (r.phase) {
      // The tracker goes back to IDLE before the report is emitted, so the next sample starts a
      // fresh detection rather than reusing this impact's buffer and peak.
      CrashPhase.CONFIRMING -> {
        crashState.get()?.let {
          it.phase = CrashPhase.IDLE
          it.candidateBuffer.clear()
          it.impactStartT = 0.0
          it.impactEndT = 0.0
          it.peakG = 0.0
          it.impactDurationMs = 0.0
          it.preImpactSpeedMps = 0.0
          it.lastSampleT = -1.0
          it.lastSpeedT = -1.0
          it.reason = "idle"
        }
        reportCrash(r)
      }
      CrashPhase.DISCARDING -> {
        BGGeoLogger.debug("crash.discard", r.reason, "BGGeo")
        crashState.get()?.let {
          it.phase = CrashPhase.IDLE
          it.candidateBuffer.clear()
          it.impactStartT = 0.0
          it.impactEndT = 0.0
          it.peakG = 0.0
          it.impactDurationMs = 0.0
          it.preImpactSpeedMps = 0.0
          it.lastSampleT = -1.0
          it.lastSpeedT = -1.0
          it.reason = "idle"
        }
      }
      else -> {}
    }
  }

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

  private fun handleDistraction(k: DistractionDecision) {
    // The gate reason is recorded only when it is logged, at most once per 1000 ms. A change
    // inside that window is not stored, so the next decision retries it.
    if (k.reason != distractionCause) {
      val t = SystemClock.elapsedRealtime()
      if (t - lastGateLogMs >= 1000) {
        distractionCause = k.reason
        lastGateLogMs = t
        BGGeoLogger.debug("distraction.gate", k.reason, "BGGeo")
      }
    }
    when (k.phase) {
      DistractionPhase.OPEN -> {
        // OPEN repeats for every sample of an episode. Only the first one records the start and
        // cause.
        if (!distractionOpen) {
          distractionOpen = true
          // Converts the episode start from the monotonic sensor clock to wall-clock seconds.
          val dds = (System.currentTimeMillis() / 1000.0 -
                     (SystemClock.elapsedRealtimeNanos() / 1_000_000_000.0 - k.episodeStartT)).roundToLong()
          deltaCountType = k.cause
          deltaDeltaSeconds = dds
          BGGeoLogger.info("distraction.open", "episode open cause=${k.cause} dds=$dds", "BGGeo")
        }
      }
      DistractionPhase.CLOSED -> {
        distractionOpen = false
        // This is the same clock conversion as at open. For example, wall clock 10,000 s, uptime
        // 500 s and episode start 480 s give dds 9,980.
        val dds = (System.currentTimeMillis() / 1000.0 -
                   (SystemClock.elapsedRealtimeNanos() / 1_000_000_000.0 - k.episodeStartT)).roundToLong()
        val jo = JSONObject()
        jo.put("dds", dds)
        jo.put("ddc", k.cause)
        jo.put("ddd", k.durationSec)
        // This holds only the latest closed episode, and each later close overwrites it.
        pendingDistraction.set(jo)
        deltaDeltaSeconds = 0L
        val durStr = "%.1f".format(k.durationSec)
        BGGeoLogger.info("distraction.close", "${k.reason} dur=${durStr}s", "BGGeo")
        emitDistractionEpisode(dds, k.cause, k.durationSec)
      }
      else -> {}
    }
  }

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

  private fun closeDistractionEpisode() {
    val dds = deltaDeltaSeconds
    // A dds of 0 means no episode is open. OPEN sets it, and both closing paths reset it, so a
    // second forced close does nothing.
    if (dds == 0L) return
    val ct = deltaCountType
    val nowSec = System.currentTimeMillis() / 1000.0
    // This is wall-clock seconds since the episode start. For example, a start of 9,980 with now
    // at 10,012 gives 32.0 s.
    val durationSec = nowSec - dds
    val jo = JSONObject()
    jo.put("dds", dds)
    jo.put("ddc", ct)
    jo.put("ddd", durationSec)
    pendingDistraction.set(jo)
    deltaDeltaSeconds = 0L
    val durStr = "%.1f".format(durationSec)
    BGGeoLogger.info("distraction.close", "closed-force dur=${durStr}s", "BGGeo")
    emitDistractionEpisode(dds, ct, durationSec)
  }

  private fun startActivityUpdates() {
    if (!hasActivityRecognition()) return
    activityConfig = loadActivityConfig()
    // The default is 10000 ms. A revoked permission makes the request silently do nothing.
    val interval = (settings["activityRecognitionInterval"] as? Number)?.toLong() ?: 10000L
    try {
      activityClient.requestActivityUpdates(interval, activityPendingIntent)
    } catch (_: SecurityException) {
    }
  }

  private fun scheduleDormantGrace(): Unit {
    cancelDormantAlarm()
    val graceMs = dormantGraceMs()
    // A grace of 0, or no AlarmManager, makes the engine dormant at once. If scheduling fails, the
    // failure is only logged and the engine stays awake.
    if (graceMs == 0L) { enterDormant(); return }
    val am = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
      ?: run { enterDormant(); return }
    BGGeoLogger.info("dormant.grace", "dormant in ${graceMs / 1000}s unless movement re-parks us", "BGGeo")
    runCatching {
      am.setAndAllowWhileIdle(
        AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + graceMs,
        dormantIntent
      )
    }.onFailure { e ->
      BGGeoLogger.warn("dormant.grace.fail", "grace alarm schedule failed: ${e.message}", "BGGeo")
    }
  }

  @Volatile private var dormant2 = false

  private fun enterDormant(): Unit {
    cancelDormantAlarm()
    dormant2 = false
    // The log fires only on the transition. Repeated calls still redo every step below.
    if (!isDormant) {
      BGGeoLogger.info("dormant.enter", "enterDormant: wake in ${dormantWakeIntervalMs() / 1000}s", "BGGeo")
    }
    isDormant = true
    persistDormant()
    stopCrashSampler()
    heartbeatRunnable?.let { mainHandler.removeCallbacks(it) }
    heartbeatRunnable = null
    stopWatch()
    scheduleDormantWake()
    
    
    
    // Sync failures are ignored so shutdown always continues.
    try { BGGeoHttpStore.sync() } catch (_: Throwable) {}
    try {
      // The wake lock times out by itself after 10 s, so no release is needed. It keeps the CPU up
      // briefly after the service stops.
      val pm = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
      pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bgeo:dormantEnter")
        .acquire(10_000L)
    } catch (_: Throwable) {}
    appContext.stopService(Intent(appContext, LocationService::class.java))
  }

  private fun leaveDormant(): Unit {
    // This is a no-op unless dormant, so it is safe to call on every wake.
    if (!isDormant) return
    BGGeoLogger.info("dormant.leave", "leaveDormant", "BGGeo")
    isDormant = false
    persistDormant()
    cancelDormantWake()
    // The pending dormant job is dropped, and any failure is ignored.
    runCatching { (appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler)?.cancel(DORMANT_JOB_ID) }
  }

  /**
   * SimpleDateFormat is not thread-safe, and payloads are built on both the main and sampler
   * threads, so each thread gets its own instance.
   */
  private val threadDateFormat: ThreadLocal<SimpleDateFormat> = ThreadLocal.withInitial { createTimestampFormat() }

  private val dormantIntent: PendingIntent by lazy { dormantIntent() }
  private val activityPendingIntent: PendingIntent by lazy { activityPendingIntent() }
  private val activityClient: ActivityRecognitionClient by lazy { activityClient() }


}
