package com.jalterio

import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.jalterio.internal.ActivityTrigger
import com.jalterio.internal.FilterResult
import com.jalterio.internal.GpsSample
import com.jalterio.internal.KalmanAxis
import com.jalterio.internal.LocationFilter
import com.jalterio.internal.LocationHolder
import com.jalterio.internal.SmoothingTuning
import com.jalterio.internal.TrackingPolicy
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

object BGGeoEngine {

    @Volatile var initialized = false

    @Volatile var activityTracking = false

    lateinit var appContext: Context
        private set

    private val cancelDormantAlarm = lazy { buildDormantAlarmIntent() }

    private val activityRecognitionClient = lazy { createActivityRecognitionClient() }

    private val activityIntent = lazy { createActivityIntent() }

    val mainHandler = Handler(Looper.getMainLooper())

    // --- Settings ---

    val settings = HashMap<String, Any>()

    // --- Filter state ---

    private var lastLocation: Location? = null

    var previousLocation: Location? = null
        private set

    private val heartbeatHolder = LocationHolder()

    // --- Core state ---

    var enabled = false

    var isMoving = false

    private var gpsMoving = false

    var activityType = "unknown"

    var activityConfidence = 100

    // Speed of the last accepted fix.
    var lastSpeed = 0f

    private var activityConfig: ActivityTrigger? = null

    private var activityUpdateTime = 0L

    private var pendingRunnable: Runnable? = null

    private var checkAnchorDistance = false

    private var anchorLocation: Location? = null

    private var stationaryLocation: Location? = null

    // Created lazily from the settings on the first filtered fix.
    private var locationFilter: LocationFilter? = null

    private var heartbeatRunnable: Runnable? = null

    private var lastAcceptedFixTime = 0L

    // Elapsed-realtime time the last raw fix arrived, before the location filter.
    private var lastRawFixTime = 0L

    private val crashState = java.util.concurrent.atomic.AtomicReference<Any?>(null)

    // Handler that speed samples are posted to; null while unset.
    @Volatile var jsHandler: Handler? = null

    val dataSink = java.util.concurrent.atomic.AtomicReference<Any?>(null)

    // GPS compass, set while heading updates run.
    private val compass = java.util.concurrent.atomic.AtomicReference<BGGeoCompass?>(null)

    // Default true (unknown state -> foreground mode).
    @Volatile private var appForeground: Boolean = true

    // License error that blocks service start (null = none).
    @Volatile var licenseError: String? = null

    // Cleared on every service start.
    @Volatile private var dormantWakeActive = false

    // When set, the next accepted location is tagged with dormantExit.
    @Volatile var dormant = false

    // -------------------------------------------------------------------------
    // BGGeo
    // -------------------------------------------------------------------------

    fun onServiceStart(context: Context) {
        init(context)
        BGGeoLogger.info("service.start", "onServiceStart: enabled=$enabled permission=${hasLocationPermission()} isMoving=$isMoving stationaryLocation=${stationaryLocation != null}", "BGGeo")
        // Cleared before the license check, so a blocked start still resets it.
        dormantWakeActive = false
        leaveDormant()
        // A blocked license stops the start before anything is armed.
        if (licenseError != null) {
            BGGeoLogger.error("license.blocked", "onServiceStart blocked: license $licenseError", "BGGeo")
            return
        }
        if (enabled && hasLocationPermission()) {
            startLocationUpdates()
            startHeartbeat()
            startActivityUpdates()
            // With no stationary geofence to restore, start in moving mode.
            if (!isMoving && stationaryLocation == null) {
                enterMoving(true)
            } else if (!isMoving && stationaryLocation != null && previousLocation != null) {
                // Parked restart: re-arm the stationary geofence around the previous location.
                BGGeoLogger.info("service.start.rearm", "onServiceStart: parked restart -> re-arm stationary geofence", "BGGeo")
                // The previous fix centres the geofence, which is why it must be non-null.
                addStationaryGeofence(previousLocation!!)
            }
            AppGeofenceManager.setActive(true)
        }
    }

    fun notificationTitle(): String = notificationConfig()?.get("title") as? String ?: "Location"

    fun notificationText(): String = notificationConfig()?.get("text") as? String ?: "Location tracking active"

    // Notification config, read at channel/post creation.
    fun notificationChannelId(): String =
        (notificationConfig()?.get("channelId") as? String)?.takeIf { it.isNotEmpty() } ?: "bgeo_location_min"

    fun notificationChannelName(): String =
        (notificationConfig()?.get("channelName") as? String)?.takeIf { it.isNotEmpty() } ?: "Location"

    // Priority: valid -2/-1/0/1/2, default -2 (MIN) when unset or invalid.
    fun notificationPriority(): Int =
        when ((notificationConfig()?.get("priority") as? Number)?.toInt() ?: -2) {
            0 -> 0     // DEFAULT
            1 -> 1     // HIGH
            2 -> 2     // MAX
            -1 -> -1   // LOW
            else -> -2 // MIN (-2) or unset/invalid
        }

    fun notificationImportance(): Int =
        when (notificationPriority()) {
            // Priorities 2 and 1 both map to IMPORTANCE_HIGH.
            2 -> NotificationManager.IMPORTANCE_HIGH
            1 -> NotificationManager.IMPORTANCE_HIGH
            0 -> NotificationManager.IMPORTANCE_DEFAULT
            -1 -> NotificationManager.IMPORTANCE_LOW
            else -> NotificationManager.IMPORTANCE_MIN
        }

    // 'kind/name' resource path -> id, else the app icon.
    fun notificationSmallIcon(context: Context): Int {
        val path = (notificationConfig()?.get("smallIcon") as? String)?.takeIf { it.isNotEmpty() }
        if (path != null) {
            val parts = path.split("/")
            // Expects exactly "kind/name", for example "drawable/ic_x". Any other shape yields 0
            // and falls back to the app icon.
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
        val row = (notificationConfig()?.get("color") as? String)?.takeIf { it.isNotEmpty() } ?: return null
        // parseColor throws on unrecognised strings. The exception is caught so a bad setting only
        // logs.
        return runCatching { Color.parseColor(row) }.getOrElse {
            BGGeoLogger.warn("notification.color.invalid", "invalid notification.color: $row")
            null
        }
    }

    fun onLocationUpdate(location: Location) {
        // Set before filtering, so rejected fixes still count as raw arrivals.
        lastRawFixTime = SystemClock.elapsedRealtime()
        // Raw fix well outside the stationary radius wakes the engine before filtering.
        val stationary = stationaryLocation
        if (!isMoving && stationary != null) {
            val radius = (settings["stationaryRadius"] as? Number)?.toFloat() ?: 200.0f
            val accuracy = if (location.hasAccuracy()) location.accuracy else 0.0f
            // Subtracting accuracy wakes only on a confident exit. With radius 200 and distance
            // 260, accuracy 50 gives 210 and wakes, while accuracy 70 gives 190 and does not. A
            // missing accuracy counts as 0.
            if (location.distanceTo(stationary) - accuracy > radius) {
                BGGeoLogger.info("wake.stationary.exit", "raw stationary-exit wake: distance=${location.distanceTo(stationary)} accuracy=$accuracy radius=$radius", "BGGeo")
                enterMoving(false)
            }
        }
        // Speed samples are produced only while crashState or dataSink is set. They are dropped
        // when jsHandler is null.
        if ((crashState.get() != null || dataSink.get() != null) && location.hasSpeed() && location.speed >= 0.0f) {
            // Nanoseconds to seconds as a Double.
            val timestamp = SystemClock.elapsedRealtimeNanos() / 1E9
            val speed = location.speed.toDouble()
            jsHandler?.post { dispatchSpeedSample(timestamp, speed) }
        }
        val filtered: Location? = if ((settings["disableLocationFilter"] as? Boolean) == true) {
            location
        } else {
            // Evaluated on every fix, but used only when a new filter is created.
            val noise = when ((settings["kalmanProfile"] as? String)?.lowercase(Locale.ROOT)) {
                "aggressive" -> 2.0 to 0.5
                "conservative" -> 0.5 to 2.0
                else -> 1.0 to 1.0
            }
            // The filter thresholds and noise pair are read only when the filter is built. While
            // it exists, later changes to these settings have no effect here.
            val filter = locationFilter ?: run {
                val maxAccuracy = (settings["locationFilterMaxAccuracy"] as? Number)?.toDouble() ?: 100.0
                val maxSpeed = (settings["locationFilterMaxSpeed"] as? Number)?.toDouble() ?: 60.0
                val distanceFilter = (settings["distanceFilter"] as? Number)?.toDouble() ?: 10.0
                val policy = when ((settings["locationFilterPolicy"] as? String)?.lowercase(Locale.ROOT)) {
                    "passthrough" -> TrackingPolicy.PASS_THROUGH
                    "adjust" -> TrackingPolicy.ADJUST
                    else -> TrackingPolicy.CONSERVATIVE
                }
                LocationFilter(maxAccuracy, maxSpeed, distanceFilter, policy, noise.first, noise.second)
            }.also { locationFilter = it }
            val latitude = location.latitude
            val longitude = location.longitude
            val accuracy = if (location.hasAccuracy()) location.accuracy.toDouble() else -1.0
            val time = location.time
            val speed = if (location.hasSpeed()) location.speed.toDouble() else -1.0
            val bearing = if (location.hasBearing()) location.bearing.toDouble() else -1.0
            var sample = GpsSample(latitude, longitude, accuracy, time, speed, bearing)
            val result = run filter@{
                // A missing accuracy is -1 here, so such fixes always pass this gate.
                if (accuracy > filter.maxAccuracy) {
                    return@filter FilterResult(false, "accuracy", latitude, longitude)
                }
                // The first accepted fix becomes the local origin and is returned unfiltered.
                if (!filter.seeded) {
                    filter.seeded = true
                    filter.lastSample = sample
                    filter.originLatitude = latitude
                    filter.originLongitude = longitude
                    filter.eastAxis.update(0.0, accuracy)
                    filter.northAxis.update(0.0, accuracy)
                    return@filter FilterResult(true, "seed", latitude, longitude)
                }
                // Pass-through still applies the accuracy gate and seeding, but never smooths.
                if (filter.policy == TrackingPolicy.PASS_THROUGH) {
                    filter.lastSample = sample
                    return@filter FilterResult(true, "pass", latitude, longitude)
                }
                val previous = filter.lastSample
                var impliedSpeed = 0.0
                var elapsed = 0.0
                var capped = false
                if (previous != null) {
                    // Fix times are in milliseconds, so this is seconds. Zero or negative elapsed
                    // time skips the speed check entirely.
                    elapsed = (time - previous.time) / 1000.0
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
                    // Haversine with an Earth radius of 6.371E06 m gives metres, and dividing by
                    // elapsed seconds gives m/s. The min(1.0) keeps asin in range when rounding
                    // pushes sqrt(h) just past 1. For example, 0.001° of latitude (about 111 m) in
                    // 1 s implies about 111 m/s.
                    impliedSpeed = Math.asin(Math.min(1.0, Math.sqrt(h))) * (2 * 6.371E06) / elapsed
                    if (impliedSpeed > filter.maxSpeed) {
                        if (filter.policy == TrackingPolicy.CONSERVATIVE) {
                            return@filter FilterResult(false, "speed", latitude, longitude)
                        }
                        // Only short gaps are capped. A jump across more than 60 s is kept raw and
                        // goes to the gap reset below.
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
                // Gaps over 60 s discard the axis history, so the fix is accepted as given and
                // becomes the new origin.
                if (elapsed > 60.0) {
                    // Long gap: restart both axes from this sample.
                    filter.lastSample = sample
                    filter.originLatitude = sample.latitude
                    filter.originLongitude = sample.longitude
                    val east: KalmanAxis = filter.eastAxis
                    east.estimate = 0.0
                    east.needsSeed = true
                    val north: KalmanAxis = filter.northAxis
                    north.estimate = 0.0
                    north.needsSeed = true
                    east.update(0.0, sample.accuracy)
                    filter.northAxis.update(0.0, sample.accuracy)
                    FilterResult(true, "gap", sample.latitude, sample.longitude)
                } else {
                    val metersPerDegree = 111320.0
                    // A degree of longitude shrinks with cos(latitude). At an origin of 60° it
                    // spans about 55660 m, against 111320 m at the equator.
                    val metersPerDegreeLongitude = Math.cos(Math.toRadians(filter.originLatitude)) * 111320.0
                    val eastMeters = (sample.longitude - filter.originLongitude) * metersPerDegreeLongitude
                    val northMeters = (sample.latitude - filter.originLatitude) * metersPerDegree
                    // A reported speed takes precedence over the haversine speed. A capped fix
                    // without one is predicted at maxSpeed, and with no usable previous sample the
                    // speed stays 0.
                    if (sample.speed >= 0.0) {
                        impliedSpeed = sample.speed
                    } else if (capped) {
                        impliedSpeed = filter.maxSpeed
                    }
                    filter.eastAxis.predict(impliedSpeed, sample.accuracy, filter.distanceFilter)
                    filter.northAxis.predict(impliedSpeed, sample.accuracy, filter.distanceFilter)
                    val eastEstimate = filter.eastAxis.update(eastMeters, sample.accuracy)
                    // The axes work in metres east/north of the origin, which is converted back to
                    // degrees here.
                    val filteredLatitude = filter.northAxis.update(northMeters, sample.accuracy) / metersPerDegree + filter.originLatitude
                    val filteredLongitude = eastEstimate / metersPerDegreeLongitude + filter.originLongitude
                    filter.lastSample = sample
                    FilterResult(true, if (capped) "capped" else "ok", filteredLatitude, filteredLongitude)
                }
            }
            if (!result.accepted) {
                null
            } else {
                // The copy keeps the raw fix's time, speed, accuracy and bearing. Only the
                // position is replaced.
                Location(location).apply {
                    this.latitude = result.latitude
                    this.longitude = result.longitude
                }
            }
        }
        if (filtered == null) {
            BGGeoLogger.debug("filter.reject", "fix rejected by filter: acc=${location.accuracy} isMoving=$isMoving", "BGGeo")
            return
        }
        // A fix without speed counts as 0 m/s for the motion decisions.
        val speed = if (filtered.hasSpeed()) filtered.speed else 0.0f
        lastSpeed = speed
        lastAcceptedFixTime = SystemClock.elapsedRealtime()
        val stationaryNow = stationaryLocation
        val outsideStationary = if (stationaryNow != null) {
            filtered.distanceTo(stationaryNow) > ((settings["stationaryRadius"] as? Number)?.toFloat() ?: 200.0f)
        } else {
            false
        }
        val anchor = anchorLocation
        // Leaving the anchor means moving more than 50 m from it, and counts only while
        // checkAnchorDistance is set.
        val leftAnchor = checkAnchorDistance && anchor != null && filtered.distanceTo(anchor) > 50.0f
        // Within 90 s of an activity update, GPS can only switch to moving (above 4 m/s or outside
        // a boundary). It never starts a stationary check.
        if (activityUpdateTime > 0L && SystemClock.elapsedRealtime() - activityUpdateTime < 90000L) {
            // Recent activity update: only clear motion switches to moving.
            if (speed > 4.0f || outsideStationary || leftAnchor) {
                gpsMoving = false
                cancelStationaryCheck()
                if (!isMoving) {
                    enterMoving(false)
                }
            }
        } else if (!(speed > 0.75f) && !outsideStationary && !leftAnchor) {
            if (isMoving) {
                checkStationary()
            }
        } else {
            gpsMoving = false
            cancelStationaryCheck()
            if (!isMoving) {
                enterMoving(false)
            }
        }
        applyLocationRequest(speed.toDouble(), isMoving)
        // The dormant flag is consumed by the first accepted fix, so only that fix carries
        // dormantExit.
        val extras = if (dormant) {
            dormant = false
            JSONObject().put("dormantExit", true)
        } else {
            null
        }
        val body = createLocationObject(filtered, true, extras, false, null, filtered.time)
        playDebugSound("debug_location")
        emit("location", body)
        AppGeofenceManager.updateProximity(filtered)
    }

    fun onGeofenceExit() {
        BGGeoLogger.info("wake.region.exit", "onGeofenceExit: isMoving=$isMoving", "BGGeo")
        if (!isMoving) {
            enterMoving(false)
        }
    }

    fun changePace(isMoving: Boolean): Boolean {
        // Returns false without changing state while disabled.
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
        // Any running compass is stopped first, so at most one is held.
        stopHeading()
        val tuning = SmoothingTuning(
            optDouble("smoothingTauMs", options) ?: 120.0,
            optDouble("minIntervalMs", options) ?: 40.0,
            optDouble("minDeltaDeg", options) ?: 0.5)
        val c = BGGeoCompass(appContext, tuning) { heading, accuracy, raw ->
            onHeadingUpdate(heading, accuracy, raw)
        }
        // Seed the compass with the latest cached fix before it starts.
        c.updateLocation(previousLocation)
        // On a failed start the reference stays null, so stopHeading has nothing to stop.
        if (!c.start(appForeground)) {
            return
        }
        compass.set(c)
        c.setForeground(appForeground)
    }

    fun stopHeading() {
        compass.getAndSet(null)?.stop()
    }

    fun isMovingActivity(type: Int, confidence: Int): Boolean {
        if ((settings["disableMotionActivityUpdates"] as? Boolean) == true) {
            return false
        }
        // The trigger is loaded on first use and cached afterwards.
        val trigger = activityConfig ?: loadActivityTrigger().also { activityConfig = it }
        // Codes not listed here, such as 4 and 6, become "unknown".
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
        return confidence >= trigger.minConfidence && trigger.activities.contains(name)
    }
}
