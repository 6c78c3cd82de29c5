/*
 * Checks the compass: a rotation-vector sample turned into a heading event, listener removal on
 * stop, and a compass that is stopped and started again. The engine path goes through startHeading
 * and the heading event, while the second test drives BGGeoCompass directly with a callback and
 * waits for the heading thread to end between stop and restart, so no reset from the earlier stop
 * can reach the new session.
 */
package com.jalterio

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import com.jalterio.internal.SmoothingTuning
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class HeadingTest {
    @get:Rule val engine = EngineRule()

    @Test
    fun rotationVectorSampleEmitsHeadingAndStopUnregisters() {
        engine.init()
        val sm = shadowOf(engine.app.getSystemService(SensorManager::class.java))
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        sm.addSensor(rotation)
        BGGeoEngine.startHeading(null)
        // Starting the heading registers exactly one sensor listener.
        assertEquals(1, sm.listeners.size)
        // Device turned 90° counter-clockwise about the vertical axis: azimuth -90°, i.e. 270°.
        val half = Math.sqrt(0.5).toFloat()
        // The values are the quaternion components x, y, z, w, here a 90° turn about the vertical
        // axis.
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
            .setValues(floatArrayOf(0f, 0f, half, half)).setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
        val ev = engine.named("heading").single()
        assertEquals(270.0, ev.getDouble("heading"), 0.5)
        // The event is expected to report accuracy 0 and isTrue false for this sample.
        assertEquals(0, ev.getInt("accuracy"))
        assertEquals(false, ev.getBoolean("isTrue"))

        BGGeoEngine.stopHeading()
        assertTrue(sm.listeners.isEmpty())
    }

    @Test
    fun compassStartedAgainAfterStopEmitsAgain() {
        val sm = shadowOf(engine.app.getSystemService(SensorManager::class.java))
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        sm.addSensor(rotation)
        val headings = mutableListOf<Double>()
        // The callback keeps only the heading and ignores the other two arguments.
        val compass = BGGeoCompass(engine.app, SmoothingTuning(120.0, 40.0, 0.5)) { h, _, _ -> headings.add(h) }
        assertTrue(compass.start(true))
        compass.stop()
        // The stop's reset runs on the heading thread before it quits.
        Thread.getAllStackTraces().keys.filter { it.name == "bgeo-heading" }.forEach { it.join(5_000) }
        // A restart after stop must register again and deliver; the identity quaternion gives one
        // heading.
        assertTrue(compass.start(true))
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
            .setValues(floatArrayOf(0f, 0f, 0f, 1f)).setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
        compass.stop()
        // Exactly one heading, from the second session only.
        assertEquals(1, headings.size)
    }
}
