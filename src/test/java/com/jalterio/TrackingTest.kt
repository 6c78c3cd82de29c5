/*
 * Covers starting and stopping tracking, licence refusals, dormancy after a refused service start,
 * the odometer, the heartbeat, and how a single position request is answered. No licence is
 * installed, so every path that would begin tracking must refuse. A refusal shows up as nothing
 * persisted and no service started, an error through the callback, or a locationerror event.
 */
package com.jalterio

import android.app.AlarmManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.location.LocationCallback
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    @get:Rule val engine = EngineRule()

    /**
     * Success payloads are stored as JSONObject or null, and errors as "code message" strings, in
     * arrival order.
     */
    private val answers = ArrayList<Any?>()
    private val callback = object : BGGeoCallback {
        override fun success(result: JSONObject?) { answers.add(result) }
        override fun error(code: String, message: String) { answers.add("$code $message") }
    }

    private fun fix(lat: Double, acc: Float = 5f) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = 7.0; accuracy = acc
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Enabled is persisted and permission granted before init, so only the licence can refuse
     * tracking.
     */
    private fun enabledEngine() {
        engine.prefs().edit().putBoolean("enabled", true).commit()
        engine.grantLocation()
        engine.init()
    }

    @Test
    fun startTrackingIsRefusedByTheLicence() {
        engine.grantLocation()
        engine.init()
        BGGeoEngine.startTracking()
        assertFalse(BGGeoEngine.isEnabled)
        // The refusal leaves no enabled key at all, rather than a false one.
        assertFalse(engine.prefs().contains("enabled"))
        assertNull(shadowOf(engine.app).nextStartedService)
    }

    @Test
    fun resumeTrackingIfEnabledIsRefusedByTheLicence() {
        enabledEngine()
        BGGeoEngine.resumeTrackingIfEnabled()
        assertNull(shadowOf(engine.app).nextStartedService)
    }

    @Test
    fun stopTrackingPersistsDisabledAndStopsHeartbeatServiceAndUpdates() {
        enabledEngine()
        // With the heartbeat and continuous updates running, stopTracking must stop both. A
        // simulated fix and five seconds of looper time then produce no event of any kind.
        BGGeoEngine.applyConfig(JSONObject().put("heartbeatInterval", 1))
        BGGeoEngine.startHeartbeat()
        BGGeoEngine.startContinuous()
        BGGeoEngine.stopTracking()
        assertFalse(BGGeoEngine.isEnabled)
        assertFalse(engine.prefs().getBoolean("enabled", true))
        assertEquals(LocationService::class.java.name, shadowOf(engine.app).nextStoppedService.component!!.className)
        shadowOf(engine.app.getSystemService(LocationManager::class.java)).simulateLocation(fix(45.0))
        advance(5)
        assertEquals(emptyList<String>(), engine.events.map { it.first })
    }

    @Test
    fun refusedServiceStartReentersDormancyWhenEnabledAndDormantOnStationary() {
        engine.prefs().edit().putBoolean("enabled", true)
            .putString("config", JSONObject().put("dormantOnStationary", true).toString()).commit()
        engine.init()
        // Enabled with dormantOnStationary set, a refused start enters dormancy, persists it and
        // schedules an alarm for DormantWakeReceiver.
        BGGeoEngine.onServiceStartRefused(engine.app)
        assertTrue(BGGeoEngine.isDormant)
        assertTrue(engine.prefs().getBoolean("dormant", false))
        val alarm = shadowOf(engine.app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(DormantWakeReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }

    @Test
    fun getCurrentPositionAnswersTheLicenceError() {
        engine.grantLocation()
        engine.init()
        BGGeoEngine.getCurrentPosition(null, callback)
        assertEquals(listOf("LICENSE_MISSING Tracking is not licensed"), answers)
    }

    @Test
    fun setOdometerAnswersTheCachedFixWithTheNewOdometer() {
        engine.init()
        // The cached fix is answered with the new odometer, which is also persisted as a float.
        BGGeoEngine.onLocationUpdate(fix(45.0))
        BGGeoEngine.setOdometer(500.0, callback)
        val body = answers.single() as JSONObject
        assertEquals(500.0, body.getDouble("odometer"), 0.0)
        assertEquals("odometer", body.getString("event"))
        assertEquals(500f, engine.prefs().getFloat("odometer", 0f))
    }

    @Test
    fun startWatchEmitsTheLicenceError() {
        engine.grantLocation()
        engine.init()
        BGGeoEngine.startWatch(JSONObject().put("interval", 1000))
        // The watch has no callback, so its refusal arrives as a locationerror event.
        assertEquals("LICENSE_MISSING", engine.named("locationerror").single().getString("code"))
    }

    @Test
    fun heartbeatEmitsEachIntervalWithTheLatestLocation() {
        engine.init()
        // Beats fire every 2 s. The second beat carries the latest emitted location, so it is
        // compared with the last location event rather than the raw 45.0002.
        BGGeoEngine.applyConfig(JSONObject().put("heartbeatInterval", 2))
        BGGeoEngine.startHeartbeat()
        BGGeoEngine.onLocationUpdate(fix(45.0))
        advance(2)
        BGGeoEngine.onLocationUpdate(fix(45.0002))
        advance(2)
        val beats = engine.named("heartbeat")
        assertEquals(2, beats.size)
        val latest = engine.named("location").last().getJSONObject("coords").getDouble("latitude")
        assertEquals(latest, beats[1].getJSONObject("location").getJSONObject("coords").getDouble("latitude"), 0.0)
    }

    @Test
    fun finishPositionRequestAnswersOnceWithTheMostAccurateFixOrAnError() {
        engine.init()
        // Passes the done flag, the candidates, whether a fix arrived and an optional error code,
        // and leaves the other arguments empty.
        fun finish(done: AtomicBoolean, candidates: List<Location>, has: Boolean, code: String? = null) =
            BGGeoEngine.finishPositionRequest(done, arrayOfNulls<LocationCallback>(1), arrayOfNulls(1),
                ArrayList(candidates), callback, false, null, has, code, null)
        val done = AtomicBoolean(false)
        // The 4 m fix at 45.1 is the most accurate. The next call on the same done flag adds
        // nothing, so only one answer results.
        finish(done, listOf(fix(45.0, 30f), fix(45.1, 4f), fix(45.2, 50f)), true)
        finish(done, emptyList(), true)
        assertEquals(45.1, (answers.single() as JSONObject).getJSONObject("coords").getDouble("latitude"), 0.0)
        // With fresh flags and no candidates, a reported fix with nothing kept answers 408. No fix
        // and no code answers 0, and a given code is passed through.
        finish(AtomicBoolean(false), emptyList(), true)
        finish(AtomicBoolean(false), emptyList(), false)
        finish(AtomicBoolean(false), emptyList(), false, "1")
        assertEquals(listOf("408 Location request timed out", "0 Location error", "1 Location error"), answers.drop(1))
    }
}
