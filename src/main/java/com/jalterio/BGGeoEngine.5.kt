package com.jalterio

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.PowerManager
import androidx.core.content.ContextCompat
import com.jalterio.internal.CrashDecision
import com.jalterio.internal.DistractionDecision
import com.jalterio.internal.LocationRequestParams
import com.jalterio.internal.MotionConfig
import com.jalterio.internal.SampleBuffer
import com.jalterio.internal.TrackingSession
import com.google.android.gms.location.ActivityRecognitionClient
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

/**
 * Tracking engine singleton: configuration, HTTP store, tracking lifecycle
 * and dormancy. Events reach the host through [eventEmitter].
 */
object BGGeoEngine {

    // ---------- callbacks the host fulfils ----------
    /** host registers a callback here to receive engine events. */
    var eventEmitter: ((event: String, data: JSONObject) -> Unit)? = null

    // ---------- headless dispatcher reference ----------
    @Volatile var headlessDispatcher: BGGeoHeadlessDispatcher? = null

    @Volatile private var trackingActive: Boolean = false
    @Volatile private var dormant: Boolean = false

    // ---------- internal state ----------
    /** License failure code; null while the license is valid. */
    @Volatile private var licenseError: String? = null

    /** license failure code, or null when valid. */
    fun licenseErrorCode(): String? = licenseError

    @JvmStatic lateinit var appContext: Context
        private set
    private val pendingIntent: PendingIntent by lazy { createPendingIntent() }
    private val activityClient: ActivityRecognitionClient by lazy { createActivityClient() }
    private val activityIntent: PendingIntent by lazy { createActivityIntent() }
    private val mainHandler = Handler(Looper.getMainLooper())
    private val settings = HashMap<String, Any?>()

    /**
     * App-lifecycle flag. A change is forwarded to the shared [BGGeoCompass].
     */
    @Volatile var appForeground: Boolean = true
        set(value) {
            // Setting the same value returns early, and the compass is not notified.
            if (field == value) return
            field = value
            // With no compass created, only the flag is stored.
            compassRef.get()?.setForeground(value)
        }

    /** the single compass sampler instance. */
    private val compassRef = AtomicReference<BGGeoCompass?>(null)
    private var isMoving: Boolean = false

    // gpsMoving tracks whether GPS sampling is currently active.
    private var gpsMoving: Boolean = false

    // Anchor of the odometer accumulation.
    internal var previousLocation: Location? = null

    internal val sampleBuffer = SampleBuffer()

    private var enabled: Boolean = false

    private var odometer: Double = 0.0
    private var savedOdometer: Double = 0.0
    fun currentOdometer(): Double = odometer
    val isEnabled: Boolean get() = enabled
    private var accumulatedDistance = 0f

    private var activityUpdateTime: Long = 0
    private var pendingRunnable: Runnable? = null

    private var anchorLocation: Location? = null
    private var stationaryLocation: Location? = null
    private var locationFilter: TrackingSession? = null
    private var appliedRequest: LocationRequestParams? = null
    private var motionConfig: MotionConfig? = null
    private var continuousCallback: Any? = null

    private val heartbeatTask: Runnable = Runnable { heartbeatTick() }
    private var heartbeatRunnable: Runnable? = null

    private var lastAcceptedFixTime: Long = 0L
    private var lastRawFixTime: Long = 0L

    private val crashState = AtomicReference<CrashDecision?>(null)
    @Volatile private var crashThread: HandlerThread? = null
    @Volatile private var callbackHandler: Handler? = null
    private val pendingDistraction = AtomicReference<DistractionDecision?>(null)

    private var providerReceiver: BroadcastReceiver? = null
    @Volatile private var wakeInFlight: Boolean = false
    private var powerSaveReceiver: BroadcastReceiver? = null

    // ===================================================================
    //  init
    // ===================================================================
    /**
     * Restores persisted state and brings up the HTTP store, logger,
     * geofence stores and system receivers. Idempotent.
     */
    fun init(context: Context) {
        // A later call is ignored, including one with a different context. appContext is set first
        // because every step below uses it.
        if (::appContext.isInitialized) return
        appContext = context.applicationContext

        // Restore odometer, tracking flag, dormancy and config from SharedPreferences.
        val prefs: SharedPreferences = appContext.getSharedPreferences("com.jalterio.prefs", Context.MODE_PRIVATE)
        // The odometer is persisted as a Float and widened here, so it comes back at Float
        // precision. savedOdometer starts equal to the restored value.
        odometer = prefs.getFloat("odometer", 0f).toDouble()
        savedOdometer = odometer
        enabled = prefs.getBoolean("enabled", false)
        dormant = prefs.getBoolean("dormant", false)

        val configJson = prefs.getString("config", null)
        if (configJson != null) {
            // A stored config that fails to parse is ignored.
            try { settings.putAll(jsonToMap(JSONObject(configJson))) }
            catch (_: Throwable) {}
        }

        BGGeoHttpStore.init(appContext)
        BGGeoLogger.onFlushRequest = { onFlushRequested() }
        // Store callbacks are wired before configure().
        BGGeoHttpStore.onTokensRefreshed = { access, refresh ->
            applyAuthorization(access, refresh)
        }
        BGGeoHttpStore.onRefreshFailed = { httpStatus -> handleRefreshFailure(httpStatus) }
        BGGeoHttpStore.onHttpResponse = { status, text -> handleHttpResponse(status, text) }
        BGGeoHttpStore.onConnectivityChange = { connected -> handleConnectivity(connected) }
        BGGeoHttpStore.configure(settings)
        // Defaults to 0 when logLevel is absent or not a number.
        val logLevel = (settings["logLevel"] as? Number)?.toInt() ?: 0
        BGGeoLogger.configure(logLevel)

        // Geofence persistence.
        GeofenceStore.init(appContext)
        AppGeofenceManager.init(appContext)
        configureGeofenceManager()

        // Location provider changes, registered once.
        if (providerReceiver == null) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    onProviderChange()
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

        // Runs after the stores, callbacks and receivers are set up.
        restoreState()
        BGGeoLogger.info("config.init", "init: enabled=$enabled odometer=$odometer configKeys=${settings.keys.size} dormant=$dormant", "BGGeo")
        logExitReasons()
    }

    // ===================================================================
    //  settings
    // ===================================================================
    fun applyConfig(map: JSONObject?) {
        // Incoming keys are merged over the current settings, and absent keys keep their old
        // values. A null map just reapplies the current settings everywhere.
        map?.let { settings.putAll(jsonToMap(it)) }
        reapplyConfig()
        BGGeoHttpStore.configure(settings)
        BGGeoLogger.configure((settings["logLevel"] as? Number)?.toInt() ?: 0)
        configureGeofenceManager()

        // Rebuild and re-post the foreground-service notification in place
        // (notification id 182) while the service is running.
        if (::appContext.isInitialized && LocationService.running) {
            // Notification failures are swallowed so the rest of the config apply still runs.
            runCatching {
                val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager
                nm.notify(
                    182,
                    LocationService.buildNotification(appContext)
                )
            }
        }

        // Cleared before reapplying, so no request built from the old settings stays recorded as
        // applied.
        appliedRequest = null
        // The location request is only rebuilt while a continuous callback is registered.
        if (continuousCallback != null) applyLocationRequest(accumulatedDistance, isMoving)
        closeDistractionEpisode(); clearPendingState()
        // Crash detection is re-armed only while tracking is enabled and moving.
        if (enabled && isMoving) armCrashDetection()
    }

    // ===================================================================
    //  HTTP + locations
    // ===================================================================
    fun sync(callback: BGGeoCallback) {
        // The count is read before sync() starts, so it reports what was pending then, not how
        // many records were actually uploaded.
        val n = BGGeoHttpStore.pendingCount()
        BGGeoHttpStore.sync()
        callback.success(JSONObject().put("count", n))
    }
    fun getLocations(callback: BGGeoCallback) {
        callback.success(JSONObject().put("locations", JSONArray(BGGeoHttpStore.pendingLocations())))
    }
    fun destroyLocations(callback: BGGeoCallback) {
        // The count is what destroyAll() reports as removed.
        val n = BGGeoHttpStore.destroyAll()
        callback.success(JSONObject().put("count", n))
    }
    fun pendingCount(): Int = BGGeoHttpStore.pendingCount()
    fun destroyLocation(uuid: String): Boolean = BGGeoHttpStore.destroyOne(uuid)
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
        // Only a leading, case-sensitive "Bearer " is stripped and the rest is trimmed, e.g.
        // "Bearer abc " gives "abc". A missing or non-string header gives JSON null.
        put("accessToken",
            (headers?.get("Authorization") as? String)?.removePrefix("Bearer ")?.trim() ?: JSONObject.NULL)
        // A missing or non-string refreshToken gives JSON null.
        put("refreshToken", settings["refreshToken"] as? String ?: JSONObject.NULL)
    }

    // ===================================================================
    //  config readers
    // ===================================================================
    fun wantsAlways(): Boolean =
        (settings["locationAuthorizationRequest"] as? String)?.equals("Always", ignoreCase = true) ?: true
    /**
     * Only a real Boolean counts, so a value like the string "true" reads as false.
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
        // Returns false when the location service is unavailable.
        val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    // ===================================================================
    //  tracking
    // ===================================================================
    fun startTracking() {
        // An invalid license refuses to start tracking.
        val code = licenseError
        if (code != null) {
            BGGeoLogger.error("license.blocked",
                "startTracking blocked: license $code", "BGGeo")
            return
        }
        BGGeoLogger.info("track.start", "startTracking: hasPermission=${hasLocationPermission()}", "BGGeo")
        // Persisted before the permission check, so the enabled state survives a restart even when
        // nothing starts now.
        enabled = true
        appContext.getSharedPreferences("com.jalterio.prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", true).apply()
        // Cached session, request and motion config are dropped so they are rebuilt from the
        // current settings.
        locationFilter = null
        appliedRequest = null
        motionConfig = null
        // Without permission, tracking stays enabled and persisted but no service starts.
        // resumeTrackingIfEnabled() starts it once permission is held.
        if (!hasLocationPermission()) {
            return
        }
        // Start the foreground service
        val svc = Intent(appContext, LocationService::class.java)
        // A service started this way must call startForeground promptly, or Android stops the app.
        ContextCompat.startForegroundService(appContext, svc)
        resetMotion()
        startHeartbeat()
        startActivityUpdates()
        applyTrackingMode(true)
        AppGeofenceManager.active = true
    }

    fun stopTracking() {
        BGGeoLogger.info("track.stop", "stopTracking", "BGGeo")
        // Persisted before teardown, so a restart during teardown does not resume tracking.
        enabled = false
        appContext.getSharedPreferences("com.jalterio.prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", false).apply()
        locationFilter = null
        appliedRequest = null
        gpsMoving = false
        closeDistractionEpisode(); clearPendingState()
        // Drop any queued distraction decision.
        pendingDistraction.set(null)
        stopHeading(); stopSamplers(); stopDistraction()
        AppGeofenceManager.active = false
        heartbeatRunnable?.let { mainHandler.removeCallbacks(it) }
        heartbeatRunnable = null
        // Failure is ignored, including when activity updates were never registered.
        runCatching { activityClient.removeActivityUpdates(activityIntent) }
        pendingRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingRunnable = null
        activityUpdateTime = 0L
        // heartbeatTask may be posted on its own, apart from heartbeatRunnable, so it is removed
        // separately.
        mainHandler.removeCallbacks(heartbeatTask)
        accumulatedDistance = 0f  // stale metres must not carry into the next session
        persistOdometer()  // keep the final odometer
        // The alarm is cancelled before dormancy is left, so no wake fires after stop.
        cancelDormantAlarm(); leaveDormant()
        appContext.stopService(Intent(appContext, LocationService::class.java))
    }

    /** Restarts LocationService when tracking is enabled and permission is held. */
    fun resumeTrackingIfEnabled() {
        // The license is checked before the enabled flag, so a blocked license always logs.
        val code = licenseError
        if (code != null) {
            BGGeoLogger.error("license.blocked",
                "resumeTrackingIfEnabled blocked: license $code", "BGGeo")
            return
        }
        if (!enabled || !hasLocationPermission()) {
            BGGeoLogger.debug("track.resume.skip",
                "resumeTrackingIfEnabled: skipped (enabled=$enabled permission=${hasLocationPermission()})", "BGGeo")
            return
        }
        BGGeoLogger.info("track.resume", "resumeTrackingIfEnabled: starting LocationService", "BGGeo")
        val svc = Intent(appContext, LocationService::class.java)
        ContextCompat.startForegroundService(appContext, svc)
    }

    fun onServiceStartRefused(context: Context) {
        // May run before init(); only a persisted dormant state warrants initializing here.
        if (!::appContext.isInitialized) {
            val wasDormant = context.applicationContext
                .getSharedPreferences("com.jalterio.prefs", Context.MODE_PRIVATE)
                .getBoolean("dormant", false)
            // When not persisted as dormant, the refusal is ignored and no state is touched.
            if (!wasDormant) return
            init(context)
        }
        // Cleared on every refusal handled here, even when dormancy is not re-entered.
        wakeInFlight = false
        // Dormancy is re-entered only when dormantOnStationary is set and tracking is enabled.
        // Otherwise the refusal has no further effect.
        if (dormantOnStationary() && enabled) {
            BGGeoLogger.warn("dormant.fgs.refused",
                "LocationService start refused; re-entering dormancy", "BGGeo")
            stopSamplers()
            heartbeatRunnable?.let { mainHandler.removeCallbacks(it) }; heartbeatRunnable = null
            isMoving = false
            // Skipped when there is no previous location, and then no stationary geofence is
            // added.
            previousLocation?.let { addStationaryGeofence(it) }
            dormant = true
            // Persisted before the wake is scheduled, so a restore after a restart sees the
            // dormant state.
            persistDormant()
            // Re-arm the dormant wake.
            scheduleDormantWake()
        }
    }

}
