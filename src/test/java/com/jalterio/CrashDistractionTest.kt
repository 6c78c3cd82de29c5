/*
 * Exercises crash and distraction detection at two levels: through the running engine under
 * Robolectric, and directly on CrashTracker and DistractionTracker with hand-made samples. The
 * engine tests arm the engine with both detectors on, then push location fixes and accelerometer
 * events that are handled on the crash sampler thread, so each feed step idles that thread's
 * looper before the events recorded by EngineRule are read. The tracker tests set the last speed
 * and its timestamp by hand and read the phase and reason of each decision, which lets timing
 * rules be checked to within one 20 ms step.
 */
package com.jalterio

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.os.PowerManager
import android.os.SystemClock
import com.jalterio.internal.AccelSample
import com.jalterio.internal.CrashPhase
import com.jalterio.internal.CrashTracker
import com.jalterio.internal.DistractionPhase
import com.jalterio.internal.DistractionTracker
import com.jalterio.internal.EpisodeTuning
import com.jalterio.internal.ImpactTuning
import com.jalterio.internal.ScreenState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class CrashDistractionTest {
    @get:Rule val engine = EngineRule()

    /**
     * Samples are written in g and scaled by this into m/s² before they reach the sensor
     * listeners.
     */
    private val g = SensorManager.GRAVITY_EARTH
    private lateinit var accel: Sensor
    private var t0 = 0L

    /**
     * Order matters: the enabled flag is persisted before init, and the accelerometer is added to
     * the sensor manager before the config and pace change that are expected to start sampling.
     */
    private fun arm(screenOn: Boolean = false) {
        engine.prefs().edit().putBoolean("enabled", true).commit()
        engine.init()
        accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(engine.app.getSystemService(SensorManager::class.java)).addSensor(accel)
        // Sets the screen state the engine finds when it starts; the distraction test needs it on.
        shadowOf(engine.app.getSystemService(PowerManager::class.java)).setIsInteractive(screenOn)
        BGGeoEngine.applyConfig(JSONObject()
            .put("crashDetection", JSONObject().put("enabled", true))
            .put("distractionDetection", JSONObject().put("enabled", true)))
        // The test expects the crash sampler listener and its handler to exist only from here,
        // after the pace is set to moving.
        BGGeoEngine.changePace(true)
        assertNotNull(BGGeoEngine.crashSamplerListener)
        assertNotNull(BGGeoEngine.callbackHandler)
        // Sample timestamps below are offsets from this moment, in nanoseconds.
        t0 = SystemClock.elapsedRealtimeNanos()
        sampler()
    }

    /**
     * Runs whatever is queued on the crash thread; without it fixes and samples posted there would
     * not yet be handled when the test asserts.
     */
    private fun sampler() = shadowOf(BGGeoEngine.crashThread!!.looper).idle()

    private fun fix(speed: Float) {
        // Only the speed changes between fixes; position and accuracy stay fixed.
        BGGeoEngine.onLocationUpdate(Location("gps").apply {
            latitude = 52.5; longitude = 13.4; accuracy = 5f; this.speed = speed; time = System.currentTimeMillis()
        })
        sampler()
    }

    /** Accelerometer samples in g at 20 ms steps from [fromMs] after arming, fed on the sampler thread. */
    private fun samples(fromMs: Long, vararg gs: Double) {
        val sm = shadowOf(engine.app.getSystemService(SensorManager::class.java))
        // Sensor events are sent from inside a task on the sampler handler, so the listener sees
        // them on the same thread as in the running engine. Example: fromMs 100 gives timestamps
        // t0 + 100 ms, t0 + 120 ms, and so on.
        BGGeoEngine.callbackHandler!!.post {
            gs.forEachIndexed { i, x ->
                sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                    .setValues(floatArrayOf((x * g).toFloat(), 0f, 0f))
                    .setTimestamp(t0 + (fromMs + 20L * i) * 1_000_000).build())
            }
        }
        sampler()
    }

    /**
     * Five samples at 5 g over 80 ms, then one back at 1 g.
     */
    private fun impact(fromMs: Long) = samples(fromMs, 5.0, 5.0, 5.0, 5.0, 5.0, 1.0)

    @Test
    fun impactAtSpeedThenSpeedCollapseEmitsCrash() {
        arm()
        fix(15f)
        impact(100)
        // An impact alone gives no crash; it stays pending until a later speed settles it.
        assertTrue(engine.named("crash").isEmpty())
        fix(2f)
        // The crash reports the 5 g peak and the 15 m/s speed from the fix before the impact, not
        // the 2 m/s that confirmed it.
        assertEquals(5.0, engine.named("crash").single().getDouble("peakG"), 0.01)
        assertEquals(15.0, engine.named("crash").single().getDouble("preImpactSpeedMps"), 0.01)
    }

    @Test
    fun handlingAtSpeedWithScreenOnOpensEpisodeClosedByScreenOff() {
        arm(screenOn = true)
        fix(10f)
        // 300 samples alternating 1.0 and 1.3 g at 20 ms steps span 6 s, more than the wait before
        // an episode opens.
        samples(100, *DoubleArray(300) { if (it % 2 == 0) 1.0 else 1.3 })
        assertNotEquals(0L, BGGeoEngine.openEpisodeStartSec)
        // The next fix after the episode opens is expected to carry the episode start as dds and
        // the cause as ddc in its extras.
        fix(10f)
        val extras = engine.named("location").last().getJSONObject("extras")
        assertEquals(BGGeoEngine.openEpisodeStartSec, extras.getLong("dds"))
        assertEquals("h", extras.getString("ddc"))

        // Turning the screen off ends the open episode; the broadcast is handled on the main
        // looper and the result on the sampler thread, hence both idles.
        engine.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        engine.idle()
        sampler()
        assertEquals("h", engine.named("distraction").single().getString("cause"))
        assertEquals(0L, BGGeoEngine.openEpisodeStartSec)
    }

    @Test
    fun candidateIsSettledByTheNextSpeed() {
        arm()
        fix(15f)
        impact(100)
        // The second round shows that only the fix right after an impact settles it: there that
        // fix still reads 15 m/s, so the later 2 m/s fix adds no second crash.
        fix(8f)
        fix(2f)
        assertEquals(1, engine.named("crash").size)
        fix(15f)
        impact(1000)
        fix(15f)
        fix(2f)
        assertEquals(1, engine.named("crash").size)
    }

    @Test
    fun impactNeedsPeakDurationAndFreshFastSpeedAndTimesOutWithoutSpeed() {
        // ImpactTuning is given 11.11 and 4.0; the cases below sit just on either side of these.
        fun tracker(speed: Double, speedT: Double) = CrashTracker(ImpactTuning(11.11, 4.0)).apply { lastSpeedMps = speed; lastSpeedT = speedT }
        // Feeds n samples at the peak and then one at 1 g, 20 ms apart from 100.0 s, and returns
        // only the decision on the last sample.
        fun burst(c: CrashTracker, peak: Double, n: Int) =
            (0..n).map { c.evaluateSample(AccelSample(100.0 + it * 0.02, if (it < n) peak else 1.0, 0.0, 0.0)) }.last()
        // Each of these four cases weakens one input: a 3.9 g peak, only 3 samples at the peak, a
        // speed of 11.0 m/s, or a speed stamped at 84 s, which is 16 s before the burst instead of
        // 1 s.
        assertEquals("below-threshold", burst(tracker(15.0, 99.0), 3.9, 5).reason)
        assertEquals("below-threshold", burst(tracker(15.0, 99.0), 5.0, 3).reason)
        assertEquals("below-threshold", burst(tracker(11.0, 99.0), 5.0, 5).reason)
        assertEquals("below-threshold", burst(tracker(15.0, 84.0), 5.0, 5).reason)
        val c = tracker(15.0, 99.0)
        assertEquals(CrashPhase.CANDIDATE, burst(c, 5.0, 5).phase)
        // No speed has arrived since the burst: the candidate is still open at 120.0 s and is
        // discarded as no-speed at 120.2 s.
        assertEquals(CrashPhase.CANDIDATE, c.evaluateSample(AccelSample(120.0, 1.0, 0.0, 0.0)).phase)
        val d = c.evaluateSample(AccelSample(120.2, 1.0, 0.0, 0.0))
        assertEquals(CrashPhase.DISCARDED to "no-speed", d.phase to d.reason)
    }

    /**
     * The speed and the screen state are both stamped at 1.0 s, so every later sample is judged
     * against them.
     */
    private fun tracker(screen: ScreenState = ScreenState.ON, speed: Double = 10.0) =
        DistractionTracker(EpisodeTuning(5.0, 5.0)).apply { lastSpeedMps = speed; lastSpeedT = 1.0; evaluateScreenState(1.0, screen) }

    /** Feeds samples every 20 ms over [from, to) seconds, jittery or steady; returns the decisions. */
    private fun DistractionTracker.feed(from: Double, to: Double, jitter: Boolean) =
        generateSequence(from) { it + 0.02 }.takeWhile { it < to }
            .mapIndexed { i, t -> evaluateSample(AccelSample(t, if (jitter && i % 2 == 1) 1.3 else 1.0, 0.0, 0.0)) }.toList()

    @Test
    fun episodeOpensAfterMinEpisodeClosesAfterFourQuietSecondsThenCoolsDown() {
        val d = tracker()
        val opening = d.feed(1.0, 8.0, true)
        val candidateT = d.dwellStartT
        // Turns the index of the first EPISODE decision back into a time: index 250 gives 1.0 +
        // 5.0 = 6.0 s.
        val openAt = opening.indexOfFirst { it.phase == DistractionPhase.EPISODE } * 0.02 + 1.0
        // The 0.03 tolerance allows for one 20 ms sample step.
        assertEquals(candidateT + 5.0, openAt, 0.03)
        val closed = d.feed(8.0, 16.0, false).first { it.phase == DistractionPhase.CLOSED }
        assertEquals("closed-quiet", closed.reason)
        // The episode ends 4 s after the last handling sample, and the duration runs from the
        // candidate's start to that end.
        assertEquals(d.lastHandlingT + 4.0, d.episodeEndT, 0.03)
        assertEquals(d.episodeEndT - candidateT, closed.durationSec, 1e-9)

        val end = d.episodeEndT
        // Renews the speed timestamp so any IDLE seen during the cooldown comes from the cooldown
        // itself and not from a stale speed.
        d.lastSpeedT = end
        assertTrue(d.feed(end + 0.02, end + 9.99, true).all { it.phase == DistractionPhase.IDLE })
        assertEquals(DistractionPhase.CANDIDATE, d.feed(end + 10.0, end + 10.1, true).last().phase)
    }

    @Test
    fun slowSpeedOrScreenOffGatesHandling() {
        assertTrue(tracker(speed = 4.9).feed(1.0, 3.0, true).all { it.phase == DistractionPhase.IDLE })
        assertTrue(tracker(ScreenState.OFF).feed(1.0, 3.0, true).all { it.phase == DistractionPhase.IDLE })
        // With the speed stamped at 1.0 s, it is 15.1 s old by 16.1 s, and handling then stays
        // IDLE.
        assertTrue(tracker().feed(16.1, 18.0, true).all { it.phase == DistractionPhase.IDLE })

        val slowed = tracker()
        assertEquals(DistractionPhase.CANDIDATE, slowed.feed(1.0, 2.0, true).last().phase)
        // Dropping below the gate speed during a candidate ends it on the very next sample, with
        // reason gate.
        slowed.lastSpeedMps = 4.0
        assertEquals("gate", slowed.feed(2.0, 2.1, true).first().reason)

        val dark = tracker()
        dark.feed(1.0, 2.0, true)
        // A screen-off report during a candidate answers with screen-gate and puts the tracker
        // back to IDLE.
        assertEquals("screen-gate", dark.evaluateScreenState(2.0, ScreenState.OFF).reason)
        assertEquals(DistractionPhase.IDLE, dark.phase)
    }
}
