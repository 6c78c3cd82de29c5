package com.jalterio

import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.jalterio.internal.LocationAccuracy
import com.jalterio.internal.LocationRequestParams
import com.jalterio.internal.MotionConfig
import com.jalterio.internal.TrackingSession
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority
import org.json.JSONObject

object BGGeoEngine {

    @Volatile var licenseError: String? = null
    @Volatile var licenseChecked = false

    // Lazy accessors, created on first use.
    val fusedClient by lazy { createFusedClient() }
    val locationPendingIntent by lazy { createLocationPendingIntent() }
    val activityRecognitionClient by lazy { createActivityRecognitionClient() }
    @Volatile var activityTracking = false
    @Volatile var dormant = false
    val mainHandler = Handler(Looper.getMainLooper())

    val settings = HashMap<String, Any?>()
    var odometer = 0.0
    var lastLocation: Location? = null
    var previousLocation: Location? = null
    var movingState = false
    var activityType = "unknown"
    var lastSpeed = 0f
    var trackingSession: TrackingSession? = null
    var motionConfig: MotionConfig? = null
    var appliedRequest: LocationRequestParams? = null
    var continuousCallback: LocationCallback? = null

    /**
     * Runs at most two timeouts: a 9500 ms outer limit and, on the fix path, a 7000 ms fix limit.
     * Every path ends in finish(), so rawDone runs exactly once.
     */
    internal fun takeDormantFix(rawDone: () -> Unit) {
        var finished = false
        // The single-slot array lets finish() refer to a Runnable that is created after it.
        val hardTimeout = arrayOfNulls<Runnable>(1)
        // Completes the wake exactly once and cancels the overall timeout.
        fun finish() {
            if (finished) return
            finished = true
            hardTimeout[0]?.let { mainHandler.removeCallbacks(it) }
            rawDone()
        }
        val hardTimeoutRunnable = Runnable { finish() }
        hardTimeout[0] = hardTimeoutRunnable
        // Posted before any early return, so every exit through finish() cancels it.
        mainHandler.postDelayed(hardTimeoutRunnable, 9500L)

        if (licenseError != null) {
            BGGeoLogger.error("license.blocked", "takeDormantFix blocked: license $licenseError", "BGGeo")
            finish()
            return
        }
        // If the service starts, the wake ends here. If it is refused, control falls through to
        // the dormant path below.
        if (!dormantOnStationary()) {
            if (startLocationService()) {
                BGGeoLogger.info("dormant.wake.flagoff", "dormant wake: flag off, LocationService resuming", "BGGeo")
                resumeFromDormant()
                finish()
                return
            }
            BGGeoLogger.info("dormant.wake.flagoff", "dormant wake: flag off but FGS start refused; staying dormant", "BGGeo")
        }
        scheduleDormantWake()
        if (!hasLocationPermission()) {
            BGGeoLogger.warn("dormant.wake.nopermission", "dormant wake: no location permission", "BGGeo")
            finish()
            return
        }

        var fixSettled = false
        val fixTimeout = arrayOfNulls<Runnable>(1)
        // Settles the single-fix attempt once, whichever of result, failure or timeout comes first.
        fun settleFix() {
            if (fixSettled) return
            fixSettled = true
            fixTimeout[0]?.let { mainHandler.removeCallbacks(it) }
            finish()
        }
        val fixTimeoutRunnable = Runnable { settleFix() }
        fixTimeout[0] = fixTimeoutRunnable
        // Matches setDurationMillis below, so the fix limit fires even if the client never calls
        // back. The outer 9500 ms limit still backs it up.
        mainHandler.postDelayed(fixTimeoutRunnable, 7000L)

        val request = CurrentLocationRequest.Builder()
            .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
            .setMaxUpdateAgeMillis(0L)
            .setDurationMillis(7000L)
            .build()
        try {
            fusedClient.getCurrentLocation(request, null)
                .addOnSuccessListener { _: Location? -> settleFix() }
                .addOnFailureListener { settleFix() }
        } catch (e: SecurityException) {
            // Posted instead of called directly, so completion still comes later from the main
            // handler.
            mainHandler.post { settleFix() }
        }
    }

    fun getCurrentPosition(options: JSONObject?, callback: BGGeoCallback) {
        val blocked = licenseError
        if (blocked != null) { callback.error(blocked, "Tracking is not licensed"); return }
        if (!hasLocationPermission()) {
            callback.error("1", "Location permission denied")
            return
        }

        val persist = options?.has("persist") == true && options.getBoolean("persist")
        val extras = options?.optJSONObject("extras")

        val samples = if (options?.has("samples") == true) options.getInt("samples").coerceAtLeast(1) else 3
        val timeoutSec = if (options?.has("timeout") == true) options.getDouble("timeout") else 30.0
        val maximumAge: Double? = if (options?.has("maximumAge") == true) options.getDouble("maximumAge") else null
        val desiredAccuracy: Int? =
            if (options?.has("desiredAccuracy") == true) options.getInt("desiredAccuracy") else null

        val priority = when {
            // null or up to 10 m maps to high accuracy, 11 to 100 m to balanced, and anything
            // above 100 m to low power.
            desiredAccuracy == null || desiredAccuracy <= 10 -> Priority.PRIORITY_HIGH_ACCURACY
            desiredAccuracy <= 100 -> Priority.PRIORITY_BALANCED_POWER_ACCURACY
            else -> Priority.PRIORITY_LOW_POWER
        }

        // If a cached location exists and is within maximumAge, return it immediately
        val cached = previousLocation
        if (maximumAge != null && cached != null) {
            // Age is measured in wall-clock milliseconds against the fix time. A fix stamped in
            // the future gives a negative age and is accepted.
            val age = System.currentTimeMillis() - cached.time
            if (age <= maximumAge) {
                callback.success(buildLocationPayload(cached, persist, extras, true, null, cached.time))
                return
            }
        }

        val request = LocationRequest.Builder(priority, 1000L)
            .setMinUpdateIntervalMillis(0L)
            .setMaxUpdates(samples)
            .setWaitForAccurateLocation(false)
            .build()

        val startMs = SystemClock.elapsedRealtimeNanos() / 1_000_000
        val collected = mutableListOf<Location>()
        val done = booleanArrayOf(false)
        // Resolved after both definitions; allows requestPositionChecked to self-remove
        val callbackRef = arrayOfNulls<LocationCallback>(1)
        val timeoutRef = arrayOfNulls<Runnable>(1)

        val locationCallback = CurrentPositionCallback(
            persist, startMs, collected, samples,
            done, callbackRef, timeoutRef, callback, extras
        )
        callbackRef[0] = locationCallback

        // Converts seconds to milliseconds, so the default 30.0 becomes 30000 ms.
        val timeoutMs = (timeoutSec * 1000).toLong()
        val timeoutRunnable = Runnable {
            requestPositionChecked(done, callbackRef, timeoutRef, collected, callback, persist, extras)
        }
        timeoutRef[0] = timeoutRunnable
        mainHandler.postDelayed(timeoutRunnable, timeoutMs)

        try {
            fusedClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
        } catch (e: SecurityException) {
            mainHandler.post {
                // Runs on the main looper after this method returns, like the timeout path.
                requestPositionOrFail(done, callbackRef, timeoutRef, collected, callback, persist, extras)
            }
        }
    }

    fun setOdometer(value: Double, callback: BGGeoCallback) {
        odometer = value.toDouble()
        // Cleared so the next fix starts with no prior location.
        lastLocation = null
        persistOdometer()
        val cached = previousLocation
        if (cached != null) {
            callback.success(buildLocationPayload(cached, null, true, "odometer", cached.time))
        } else {
            getCurrentPosition(JSONObject().put("samples", 1), callback)
        }
    }

    fun applyLocationRequest(speedKmh: Double, isMoving: Boolean) {
        val cb = continuousCallback ?: return

        val orig = motionConfig ?: run {
            // Fallback: build from settings when no motion config exists yet
            val distanceFilter = (settings["distanceFilter"] as? Number)?.toDouble() ?: 10.0
            val elasticityMultiplier = (settings["elasticityMultiplier"] as? Number)?.toDouble() ?: 1.0
            val disableElasticity = (settings["disableElasticity"] as? Boolean) ?: false
            val motionDelayMs = (settings["locationUpdateInterval"] as? Number)?.toLong() ?: 1000L
            val stationaryDelayMs = (settings["stationaryLocationUpdateInterval"] as? Number)?.toLong() ?: 30000L
            val configAccuracy = (settings["desiredAccuracy"] as? Number)?.toInt()
            val motAcc = when {
                configAccuracy == null || configAccuracy <= 10 -> LocationAccuracy.HIGH
                configAccuracy <= 100 -> LocationAccuracy.BALANCED
                else -> LocationAccuracy.LOW
            }
            // Locale.US keeps uppercasing independent of the device locale. Missing or
            // unrecognised values fall back to BALANCED.
            val statAcc = when ((settings["stationaryDesiredAccuracy"] as? String)?.uppercase(java.util.Locale.US)) {
                "HIGH" -> LocationAccuracy.HIGH; "BALANCED" -> LocationAccuracy.BALANCED
                "LOW" -> LocationAccuracy.LOW; else -> LocationAccuracy.BALANCED
            }
            // Stored in motionConfig, so later calls reuse it and ignore any later changes to
            // settings.
            MotionConfig(distanceFilter, elasticityMultiplier, disableElasticity,
                motionDelayMs, stationaryDelayMs, motAcc, statAcc).also { motionConfig = it }
        }

        val target = if (isMoving) {
            // Distance filter grows with speed in 5 km/h steps unless elasticity is disabled
            val distanceFilterM = if (!(speedKmh <= 0.0) && !orig.disableElasticity) {
                // Rounds speed to the nearest 5 km/h step. With distanceFilter 10, multiplier 1
                // and 27 km/h: floor(5.4 + 0.5) = 5 steps, so the filter is 10*1*5 + 10 = 60 m.
                // Speeds at or below 0 keep the base filter.
                val steps = (Math.floor(speedKmh / 5.0 + 0.5) * 5.0 / 5.0).coerceAtLeast(0.0)
                orig.distanceFilter * orig.elasticityMultiplier * steps + orig.distanceFilter
            } else {
                orig.distanceFilter
            }
            LocationRequestParams(orig.movingAccuracy, orig.motionDelayMs, distanceFilterM)
        } else {
            LocationRequestParams(orig.stationaryAccuracy, orig.stationaryDelayMs, orig.distanceFilter)
        }

        // Skips re-registering when the computed params equal the last applied ones.
        if (target == appliedRequest) return

        val priority = when (target.accuracy) {
            LocationAccuracy.HIGH -> Priority.PRIORITY_HIGH_ACCURACY
            LocationAccuracy.BALANCED -> Priority.PRIORITY_BALANCED_POWER_ACCURACY
            LocationAccuracy.LOW -> Priority.PRIORITY_LOW_POWER
        }
        val newReq = LocationRequest.Builder(priority, target.intervalMs)
            .setMinUpdateDistanceMeters(target.distanceFilterM.toFloat().coerceAtLeast(0f))
            .build()
        try {
            // Reuses the same callback, so the new request replaces the earlier one instead of
            // adding a second stream.
            fusedClient.requestLocationUpdates(newReq, cb, Looper.getMainLooper())
            // Set only after registration succeeds, so a SecurityException leaves the old value
            // and the next call tries again.
            appliedRequest = target
            BGGeoLogger.debug("track.request", "applyLocationRequest: accuracy=${target.accuracy} intervalMs=${target.intervalMs} distanceFilterM=${target.distanceFilterM} (isMoving=$isMoving)", "BGGeo")
        } catch (e: SecurityException) {
            BGGeoLogger.warn("track.request.fail", "applyLocationRequest: SecurityException ${e.message}", "BGGeo")
        }
    }

    /**
     * Returns null when the key is missing or its value is not a Number; a numeric string such as
     * "5" also yields null.
     */
    fun optDouble(key: String, obj: JSONObject?): Double? =
        (obj?.opt(key) as? Number)?.toDouble()
}
