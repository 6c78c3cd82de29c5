/*
 * Feeds fixes through the engine and reads back the emitted location events to check the filter
 * policies and the odometer. It then reads the single GPS request to see how it changes with speed
 * and motion state. Fixes come either from the shadow provider, through the real registration, or
 * straight through onLocationUpdate.
 */
package com.jalterio

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationFilterTest {
    @get:Rule val engine = EngineRule()

    private val locationManager get() = shadowOf(engine.app.getSystemService(LocationManager::class.java))

    /**
     * seconds offsets the fix time from a fixed base, so it sets the gap between fixes while lat
     * alone sets the distance.
     */
    private fun fix(lat: Double, seconds: Long = 0, acc: Float = 5f) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = 7.0; accuracy = acc
        time = 1_700_000_000_000 + seconds * 1000; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /** Latitudes of the location events emitted for the fixes, with the given filter policy. */
    private fun filtered(policy: String?, vararg fixes: Location): List<Double> {
        engine.init()
        policy?.let { BGGeoEngine.applyConfig(JSONObject().put("locationFilterPolicy", it)) }
        fixes.forEach { BGGeoEngine.onLocationUpdate(it) }
        return engine.named("location").map { it.getJSONObject("coords").getDouble("latitude") }
    }

    private fun request() = locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).single()

    @Test
    fun providerFixesEmitLocationsAndGrowTheOdometer() {
        engine.grantLocation()
        engine.init()
        BGGeoEngine.startContinuous()
        locationManager.simulateLocation(fix(45.0))
        engine.idle()
        // The looper and the second fix both move 31 s. At 0.001 degrees of latitude, about 111 m,
        // the step is well over the 50 m asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        locationManager.simulateLocation(fix(45.001, 31))
        engine.idle()
        assertEquals(2, engine.named("location").size)
        assertTrue(BGGeoEngine.currentOdometer() > 50)
    }

    @Test
    fun accuracyGateSeedingAndConservativeSmoothing() {
        // The 150 m fix is gated out, and the next fix seeds the filter and is emitted unchanged.
        // The last two fixes produce only one event, which lies strictly between 45.0 and 45.0005.
        val lats = filtered(null, fix(50.0, 0, 150f), fix(45.0, 10), fix(45.0005, 20), fix(45.01, 21))
        assertEquals(2, lats.size)
        assertEquals(45.0, lats[0], 0.0)
        assertTrue(lats[1] > 45.0 && lats[1] < 45.0005)
    }

    @Test
    fun passThroughKeepsRawJumps() {
        assertEquals(listOf(45.0, 45.01), filtered("passthrough", fix(45.0), fix(45.01, 10)))
    }

    @Test
    fun adjustCapsTheSpeedOfAJump() {
        val lats = filtered("adjust", fix(45.0), fix(45.01, 10))
        // 60 m/s for 10 s is about 0.0054 degrees of latitude.
        assertTrue(lats[1] > 45.0 && lats[1] < 45.0054)
    }

    @Test
    fun gapOverSixtySecondsRestartsFromTheRawFix() {
        // With 120 s between fixes the second one is emitted raw rather than smoothed.
        assertEquals(listOf(45.0, 45.01), filtered(null, fix(45.0), fix(45.01, 120)))
    }

    @Test
    fun movingRequestGrowsInSpeedStepsAndStationaryUsesItsIntervalWithoutReRegistering() {
        engine.grantLocation()
        engine.init()
        BGGeoEngine.applyConfig(JSONObject().put("stationaryLocationUpdateInterval", 20000))
        BGGeoEngine.startContinuous()
        assertEquals(10f, request().minUpdateDistanceMeters)
        assertEquals(1000L, request().intervalMillis)
        // At 27 m/s while moving, the distance filter rises from 10 m to 60 m.
        BGGeoEngine.applyLocationRequest(27.0, true)
        assertEquals(60f, request().minUpdateDistanceMeters)
        BGGeoEngine.applyLocationRequest(0.0, false)
        val stationary = request()
        assertEquals(20000L, stationary.intervalMillis)
        assertEquals(10f, stationary.minUpdateDistanceMeters)
        // Repeating the same stationary update leaves the same request object in place, so the
        // engine does not re-register when nothing changes.
        BGGeoEngine.applyLocationRequest(0.0, false)
        assertSame(stationary, request())
        assertTrue(BGGeoEngine.stateMap().getBoolean("trackingActive"))
    }

    @Test
    fun disableElasticityKeepsTheBaseDistanceFilter() {
        engine.grantLocation()
        engine.init()
        BGGeoEngine.applyConfig(JSONObject().put("disableElasticity", true).put("distanceFilter", 25))
        BGGeoEngine.startContinuous()
        BGGeoEngine.applyLocationRequest(27.0, true)
        assertEquals(25f, request().minUpdateDistanceMeters)
    }
}
