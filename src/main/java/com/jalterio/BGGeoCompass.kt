package com.jalterio

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.location.Location
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.Display
import android.view.Surface
import com.jalterio.internal.HeadingResult
import com.jalterio.internal.MotionWindow
import com.jalterio.internal.SmoothingTuning
import java.util.concurrent.atomic.AtomicReference

/**
 * Compass engine.
 *
 * Heading sensors are sampled at 50 Hz on a dedicated handler thread while the app is
 * foreground. While the app is backgrounded, the sensors are unregistered and the
 * smoothing filter is reset.
 *
 * Pipeline:
 *   1. `TYPE_ROTATION_VECTOR` (preferred), `TYPE_GEOMAGNETIC_ROTATION_VECTOR`, or
 *      `TYPE_ACCELEROMETER` + `TYPE_MAGNETIC_FIELD` (fallback) → raw magnetic heading
 *      (degrees, [0, 360)).
 *   2. Declination from `GeomagneticField` at the latest fix (when available) → true north.
 *   3. Trigonometric smoothing with a time constant; emission gated by a minimum
 *      interval and a delta threshold.
 */
class BGGeoCompass(
    private val context: Context,
    private val tuning: SmoothingTuning,
    /** (heading [0,360), accuracy 0..3, hasTrueNorth) */
    private val onHeading: (Double, Int, Boolean) -> Unit,
) : SensorEventListener {

    /**
     * Delivery period in microseconds: 1_000_000 / 50 = 20_000 µs, which is one sample every 20
     * ms.
     */
    private companion object {
        const val TAG = "BGGeo"
        const val THREAD_NAME = "bgeo-heading"
        const val SAMPLING_PERIOD_US = 1_000_000 / 50 // 50 Hz
        /**
         * Declination is recomputed once the cached value is 60 s old, or once the fix has moved
         * 10 km from where it was computed.
         */
        const val DECLINATION_MAX_AGE_MS = 60_000L
        const val DECLINATION_MAX_DISTANCE_M = 10_000f

        /** Clears the filter state if it is still [window]. */
        fun resetIfCurrent(compass: BGGeoCompass, window: MotionWindow?) {
            // This compares by identity, so it clears only the window captured by stop and leaves
            // alone any window installed since then.
            compass.filterState.compareAndSet(window, null)
        }

        /** Zeroes the filter state and forgets the last accelerometer reading. */
        internal fun resetFilter(compass: BGGeoCompass) {
            // With seeded false, the next finite heading reseeds the filter instead of blending
            // into stale sine and cosine values.
            compass.filterState.get()?.let {
                it.seeded = false
                it.smoothedSin = 0.0
                it.smoothedCos = 0.0
                it.lastSampleMs = 0L
                it.lastEmitMs = 0L
                it.lastEmittedHeadingDeg = 0.0
            }
            // The accel+mag path then waits for a fresh accelerometer sample before computing a
            // heading.
            compass.hasGravity = false
        }
    }

    /** Smoothing filter state built from [SmoothingTuning]; built anew on [start], cleared on [stop]. */
    private val filterState = AtomicReference<MotionWindow?>(MotionWindow(tuning))

    /**
     * Written by updateLocation on the caller's thread and read on the heading thread.
     */
    private val pendingLocation = AtomicReference<Location?>(null)

    @Volatile
    private var listening = false

    private var sensorManager: SensorManager? = null
    private var display: Display? = null
    private var rotationSensor: Sensor? = null
    private var accelerometer: Sensor? = null
    private var magnetometer: Sensor? = null
    private var accuracySensorType = -1

    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null

    // Scratch buffers reused across callbacks (always touched on the SensorEvent thread).
    private val rotationMatrix = FloatArray(9)
    private val remappedMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)
    private val gravity = FloatArray(3)
    private val geomagnetic = FloatArray(3)
    private val distanceResult = FloatArray(1)
    private var hasGravity = false

    private var accuracy = 0
    private var declination: Float? = null
    private var lastCheckedFix: Location? = null
    private var declinationTime = 0L
    /**
     * The point where the cached declination was computed. It can differ from lastCheckedFix,
     * which only tracks the last fix object seen.
     */
    private var declinationLatitude = 0.0
    private var declinationLongitude = 0.0

    /**
     * Resolves available heading sensors and starts a dedicated thread. When
     * [foreground] is true, motion sensors are registered immediately; otherwise
     * registration waits for [setForeground].
     *
     * @return false if no sensor service or no heading sensor is available.
     */
    fun start(foreground: Boolean): Boolean {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return false
        val rotation = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            ?: sm.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
        rotationSensor = rotation
        if (rotation != null) {
            // onAccuracyChanged reports calibration only for this sensor type. In the fallback
            // that is the magnetometer.
            accuracySensorType = rotation.type
        } else {
            val accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            val mag = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
            if (accel == null || mag == null) {
                BGGeoLogger.warn("heading.unavailable", "no rotation-vector or accel+mag sensor; compass not started", TAG)
                return false
            }
            accelerometer = accel
            magnetometer = mag
            accuracySensorType = Sensor.TYPE_MAGNETIC_FIELD
        }
        sensorManager = sm
        display = (context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
            ?.getDisplay(Display.DEFAULT_DISPLAY)

        // A fresh window, so a restart after stop filters again; a reset still queued by that stop
        // compares by identity and leaves it alone.
        filterState.set(MotionWindow(tuning))
        // The handler must exist first, because registerSensors returns without a handler.
        handlerThread = HandlerThread(THREAD_NAME).also { it.start() }
        handler = Handler(handlerThread!!.looper)
        if (foreground) registerSensors()
        val mode = when {
            rotationSensor?.type == Sensor.TYPE_ROTATION_VECTOR -> "rotation vector"
            rotationSensor != null -> "geomagnetic rotation vector"
            else -> "accelerometer + magnetometer"
        }
        BGGeoLogger.info("heading.start", "compass started (${mode}, 50 Hz, foreground=$foreground)", TAG)
        return true
    }

    fun stop() {
        if (listening) {
            sensorManager?.unregisterListener(this)
            listening = false
        }
        val h = handler
        val state = filterState.get()
        // Posting the reset keeps it on the heading thread, behind any queued callbacks. Without a
        // handler there is no such thread, so the state is cleared here.
        if (h != null) h.post { resetIfCurrent(this, state) } else filterState.compareAndSet(state, null)
        // quitSafely still runs messages already due, including the reset just posted.
        handlerThread?.quitSafely()
        handlerThread = null
        handler = null
        sensorManager = null
        BGGeoLogger.info("heading.stop", "compass stopped", TAG)
    }

    fun setForeground(foreground: Boolean) {
        if (foreground) {
            registerSensors()
        } else {
            if (listening) {
                sensorManager?.unregisterListener(this)
                listening = false
            }
            // The reset touches filter state that onSensorChanged mutates, so it runs on the same
            // thread.
            handler?.post { resetFilter(this) }
        }
    }

    /** Caches the latest fix so declination can be computed on the sensor/handler thread. */
    fun updateLocation(fix: Location?) {
        // A null fix is ignored, and the last known location stays in use.
        fix?.let { pendingLocation.set(it) }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // A null state means stop has run, so every event is dropped.
        val state = filterState.get() ?: return
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                event.values.copyInto(gravity, 0, 0, 3)
                hasGravity = true
                return
            }
            Sensor.TYPE_MAGNETIC_FIELD -> event.values.copyInto(geomagnetic, 0, 0, 3)
            Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR -> {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                val rawHeading = computeHeading()
                processRawHeading(state, rawHeading, event)
                return
            }
            else -> return
        }
        // Accel+mag fallback: recompute on each magnetometer callback.
        if (!hasGravity) return
        // Returns false for degenerate input such as free fall. The sample is then skipped.
        if (!SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) return
        val rawHeading = computeHeading()
        processRawHeading(state, rawHeading, event)
    }

    private fun processRawHeading(state: MotionWindow, rawHeading: Double, event: SensorEvent) {
        val decl: Float? = pendingLocation.get()?.let { location ->
            val now = SystemClock.elapsedRealtime()
            // A new object is checked by identity. The same object is only rechecked after 60 s.
            if (location !== lastCheckedFix || now - declinationTime >= DECLINATION_MAX_AGE_MS) {
                lastCheckedFix = location
                val stale = declination == null || now - declinationTime >= DECLINATION_MAX_AGE_MS
                // Distance is only measured when the cache is fresh. For example, a new fix 5 km
                // away within 60 s keeps the cached declination.
                val movedFar = !stale && run {
                    Location.distanceBetween(declinationLatitude, declinationLongitude, location.latitude, location.longitude, distanceResult)
                    distanceResult[0] >= DECLINATION_MAX_DISTANCE_M
                }
                if (stale || movedFar) {
                    val field = GeomagneticField(
                        location.latitude.toFloat(), location.longitude.toFloat(), location.altitude.toFloat(),
                        System.currentTimeMillis(),
                    )
                    declination = field.declination
                    declinationTime = now
                    declinationLatitude = location.latitude
                    declinationLongitude = location.longitude
                }
            }
            declination
        } ?: declination
        // 355 + 10 = 365 becomes 5, and 2 + (-5) = -3 becomes 357.
        val heading = ((rawHeading + (decl?.toDouble() ?: 0.0)) % 360.0).let { if (it < 0) it + 360.0 else it }
        // Integer division from nanoseconds to milliseconds.
        val timestampMs = event.timestamp / 1_000_000L // ns -> ms

        val result = if (heading.isFinite()) {
            // The first finite sample seeds the filter and is always emitted.
            if (!state.seeded) {
                state.seeded = true
                val rad = heading * Math.PI / 180.0
                state.smoothedSin = Math.sin(rad)
                val cos = Math.cos(rad)
                state.smoothedCos = cos
                state.lastSampleMs = timestampMs
                val smoothed = (Math.atan2(state.smoothedSin, cos) * 180.0 / Math.PI % 360.0).let { if (it < 0) it + 360.0 else it }
                state.lastEmitMs = timestampMs
                state.lastEmittedHeadingDeg = smoothed
                HeadingResult(smoothed, true)
            } else {
                // alpha = 1 - exp(-dt/tau). For example, dt 20 ms with tau 200 ms gives about
                // 0.095. maxOf stops an out-of-order timestamp from making alpha negative.
                val alpha = 1.0 - Math.exp(-maxOf(0L, timestampMs - state.lastSampleMs).toDouble() / state.tuning.smoothingTauMs)
                val rad = heading * Math.PI / 180.0
                // Smoothing sine and cosine avoids wraparound: blending 350 and 10 lands near 0,
                // not 180.
                state.smoothedSin = (Math.sin(rad) - state.smoothedSin) * alpha + state.smoothedSin
                state.smoothedCos = (Math.cos(rad) - state.smoothedCos) * alpha + state.smoothedCos
                state.lastSampleMs = timestampMs
                val smoothed = (Math.atan2(state.smoothedSin, state.smoothedCos) * 180.0 / Math.PI % 360.0).let { if (it < 0) it + 360.0 else it }
                val emit = if (timestampMs - state.lastEmitMs >= state.tuning.minIntervalMs) {
                    // Shortest angular distance. For example, 358 against 3 gives 355, which
                    // becomes 5.
                    val delta = (Math.abs(smoothed - state.lastEmittedHeadingDeg) % 360.0).let { if (it > 180.0) 360.0 - it else it }
                    delta >= state.tuning.minDeltaDeg
                } else {
                    false
                }
                // The reference moves only on emit, so slow drift accumulates until it crosses
                // minDeltaDeg.
                if (emit) {
                    state.lastEmitMs = timestampMs
                    state.lastEmittedHeadingDeg = smoothed
                }
                HeadingResult(smoothed, emit)
            }
        } else {
            val current = if (state.seeded) {
                (Math.atan2(state.smoothedSin, state.smoothedCos) * 180.0 / Math.PI % 360.0).let { if (it < 0) it + 360.0 else it }
            } else {
                0.0
            }
            HeadingResult(current, false)
        }

        if (result.shouldEmit) onHeading(result.headingDeg, accuracy, decl != null)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Reports for other sensors and repeated levels are ignored.
        if (sensor?.type != accuracySensorType || accuracy == this.accuracy) return
        this.accuracy = accuracy
        BGGeoLogger.debug("heading.accuracy", "compass calibration level $accuracy", TAG)
    }

    private fun registerSensors() {
        val sm = sensorManager ?: return
        val h = handler ?: return
        // Prevents registering the same listener twice.
        if (listening) return
        rotationSensor?.let { sm.registerListener(this, it, SAMPLING_PERIOD_US, h) }
        accelerometer?.let { sm.registerListener(this, it, SAMPLING_PERIOD_US, h) }
        magnetometer?.let { sm.registerListener(this, it, SAMPLING_PERIOD_US, h) }
        listening = true
    }

    /** Converts the rotation matrix to a magnetic heading in degrees [0, 360), honoring display rotation. */
    private fun computeHeading(): Double {
        // With no display, rotation 0 is assumed.
        val rotation = display?.rotation ?: Surface.ROTATION_0
        val axisX: Int
        val axisY: Int
        when (rotation) {
            // Remaps axes so the azimuth follows the top edge of the screen as displayed.
            Surface.ROTATION_90 -> { axisX = SensorManager.AXIS_Y; axisY = SensorManager.AXIS_MINUS_X }
            Surface.ROTATION_180 -> { axisX = SensorManager.AXIS_MINUS_X; axisY = SensorManager.AXIS_MINUS_Y }
            Surface.ROTATION_270 -> { axisX = SensorManager.AXIS_MINUS_Y; axisY = SensorManager.AXIS_X }
            else -> { axisX = SensorManager.AXIS_X; axisY = SensorManager.AXIS_Y }
        }
        // If remapping fails, the unremapped matrix is used.
        val matrix = if (SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, remappedMatrix)) {
            remappedMatrix
        } else {
            rotationMatrix
        }
        SensorManager.getOrientation(matrix, orientationAngles)
        // Azimuth comes in radians within [-π, π]. For example, -90° becomes 270°.
        val azimuthDeg = Math.toDegrees(orientationAngles[0].toDouble())
        return (azimuthDeg % 360.0).let { if (it < 0) it + 360.0 else it }
    }
}
