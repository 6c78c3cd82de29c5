/*
 * Exercises the motion state machine through activity broadcasts, the stop timeout, manual pace
 * changes, a geofence exit, trigger activities and the trigger delay. Time moves only when the
 * main looper is advanced, so timers fire deterministically. motionchange events are read back as
 * a list of isMoving values.
 */
package com.jalterio

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MotionTest {
    @get:Rule val engine = EngineRule()

    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Persists enabled and the config before init, as if tracking had been switched on earlier.
     */
    private fun enabled(config: JSONObject = JSONObject()) {
        engine.prefs().edit().putBoolean("enabled", true).putString("config", config.toString()).commit()
        engine.init()
    }

    private fun motionchanges() = engine.named("motionchange").map { it.getBoolean("isMoving") }

    private fun slowFix() = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 45.0; longitude = 7.0; accuracy = 5f; speed = 0.2f; time = System.currentTimeMillis()
    }

    @Test
    fun activityBroadcastReachesTheEngine() {
        engine.prefs().edit().putBoolean("enabled", true).commit()
        // The activity at 90 outranks the one at 10, and the engine reports it as walking and
        // moving.
        ActivityRecognitionReceiver().onReceive(engine.app, Intent()
            .putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_TYPES, intArrayOf(3, 7))
            .putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_CONFIDENCES, intArrayOf(10, 90)))
        engine.idle()
        assertEquals("walking", BGGeoEngine.activityType)
        assertEquals(90, BGGeoEngine.activityConfidence)
        assertTrue(BGGeoEngine.isMoving)
    }

    @Test
    fun slowFixesWhileMovingStopAfterTheStopTimeout() {
        // With stopTimeout 1 the engine still moves at 59 s and has stopped by 61 s. So the second
        // slow fix does not restart the timer that the first one began.
        enabled(JSONObject().put("stopTimeout", 1))
        BGGeoEngine.enterMoving(false)
        BGGeoEngine.onLocationUpdate(slowFix())
        advance(59)
        BGGeoEngine.onLocationUpdate(slowFix())
        assertTrue(BGGeoEngine.isMoving)
        advance(2)
        assertFalse(BGGeoEngine.isMoving)
        assertEquals(listOf(true, false), motionchanges())
    }

    @Test
    fun changePaceSwitchesStateOnlyWhileEnabled() {
        enabled()
        assertTrue(BGGeoEngine.changePace(true))
        assertTrue(BGGeoEngine.isMoving)
        assertTrue(BGGeoEngine.changePace(false))
        assertEquals(listOf(true, false), motionchanges())
        BGGeoEngine.stopTracking()
        assertFalse(BGGeoEngine.changePace(true))
        assertFalse(BGGeoEngine.isMoving)
    }

    @Test
    fun stationaryGeofenceExitStartsTheServiceAndMoves() {
        // Only enabled is persisted and init is never called, so the receiver itself must start
        // the service and switch to moving.
        engine.prefs().edit().putBoolean("enabled", true).commit()
        MotionGeofenceReceiver().onReceive(engine.app,
            Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT))
        assertEquals(LocationService::class.java.name, shadowOf(engine.app).nextStartedService.component!!.className)
        assertEquals(listOf(true), motionchanges())
    }

    @Test
    fun triggerActivitiesAndConfidenceDecideWhatCountsAsMoving() {
        engine.init()
        BGGeoEngine.applyConfig(JSONObject().put("triggerActivities", "in_vehicle, RUNNING")
            .put("minimumActivityRecognitionConfidence", 60))
        // The confidence minimum is inclusive: 60 passes and 59 fails. Type 7 fails even at 90
        // because it is not a trigger.
        assertTrue(BGGeoEngine.isMovingActivity(0, 60))
        assertFalse(BGGeoEngine.isMovingActivity(0, 59))
        assertTrue(BGGeoEngine.isMovingActivity(8, 90))
        assertFalse(BGGeoEngine.isMovingActivity(7, 90))
    }

    @Test
    fun motionTriggerDelayIsCancelledByANonQualifyingUpdate() {
        engine.init()
        // A qualifying activity must hold for 5 s. A non-qualifying update at 4 s cancels the
        // pending switch, so nothing happens in the next 10 s. A fresh qualifying update then
        // moves after a full 5 s, and a non-qualifying one stops the engine at once.
        BGGeoEngine.applyConfig(JSONObject().put("motionTriggerDelay", 5000))
        BGGeoEngine.onActivityUpdate(0, 90)
        advance(4)
        assertFalse(BGGeoEngine.isMoving)
        BGGeoEngine.onActivityUpdate(3, 90)
        advance(10)
        assertFalse(BGGeoEngine.isMoving)
        BGGeoEngine.onActivityUpdate(0, 90)
        advance(5)
        assertTrue(BGGeoEngine.isMoving)
        BGGeoEngine.onActivityUpdate(3, 90)
        assertFalse(BGGeoEngine.isMoving)
    }
}
