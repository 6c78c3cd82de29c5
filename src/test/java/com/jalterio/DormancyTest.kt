/*
 * Checks the dormant mode: entry on the grace alarm, the wake alarm that is refused without a
 * licence, the flush job that drains queued uploads, the gates that keep the engine awake, and the
 * retry timing after a failed upload. Most tests seed SharedPreferences as an earlier session
 * would have left them and then call a receiver, job or engine method directly, reading the
 * outcome from Robolectric shadows of the alarm manager, job scheduler, main looper and context.
 */
package com.jalterio

import android.app.AlarmManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DormancyTest {
    @get:Rule val engine = EngineRule()

    /**
     * dormantOnStationary is on by default so the grace alarm can enter dormancy; location
     * permissions, including background, are granted so that gate holds too.
     */
    private fun persisted(dormant: Boolean = false, config: JSONObject = JSONObject().put("dormantOnStationary", true)) {
        engine.prefs().edit().putBoolean("enabled", true).putBoolean("dormant", dormant).putString("config", config.toString()).commit()
        engine.grantLocation()
    }

    private fun alarms() = shadowOf(engine.app.getSystemService(AlarmManager::class.java))

    @Test
    fun graceAlarmEntersDormancyWithAWakeAlarm() {
        persisted()
        // The receiver is invoked without the engine having been initialised first, so the
        // persisted state written above is all it has to work from.
        DormantGraceReceiver().onReceive(engine.app, Intent())
        assertTrue(BGGeoEngine.isDormant)
        assertTrue(engine.prefs().getBoolean("dormant", false))
        val wake = alarms().scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, wake.type)
        // The wake alarm is expected about 30 minutes ahead (1,800,000 ms), give or take 1 s.
        assertEquals(1_800_000.0, (wake.triggerAtTime - System.currentTimeMillis()).toDouble(), 1000.0)
        assertEquals(DormantWakeReceiver::class.java.name, shadowOf(wake.operation).savedIntent.component!!.className)
        // Entering dormancy stops the location service.
        assertEquals(LocationService::class.java.name, shadowOf(engine.app).nextStoppedService.component!!.className)
    }

    @Test
    fun wakeAlarmIsRefusedByTheLicenceAndReleasesTheBroadcast() {
        persisted(dormant = true)
        // A hand-built PendingResult stands in for the one the system would attach, so the test
        // can see whether the receiver finishes it.
        val result = BroadcastReceiver.PendingResult(0, null, null, BroadcastReceiver.PendingResult.TYPE_UNREGISTERED, false, false, null, 0, 0)
        DormantWakeReceiver().apply { pendingResult = result }.onReceive(engine.app, Intent())
        // The broadcast is released even though the wake is refused, the engine stays dormant and
        // no new wake alarm is set.
        assertTrue(shadowOf(result).future.isDone)
        assertTrue(BGGeoEngine.isDormant)
        assertTrue(alarms().scheduledAlarms.isEmpty())
    }

    @Test
    fun flushJobDrainsTheQueueAndFinishes() {
        // One empty 200 response is queued, which is enough for the single row persisted below.
        val server = MockWebServer().apply { enqueue(MockResponse()) }
        persisted(config = JSONObject().put("url", server.url("/loc").toString()).put("autoSync", false))
        engine.init()
        BGGeoHttpStore.persist(JSONObject().put("uuid", "a"))
        val job = Robolectric.buildService(DormantFlushJob::class.java).create().get()
        // onStartJob returning true means the job keeps running after the call returns; 185 is the
        // same job id that the retry test below looks up in the scheduler.
        assertTrue(job.onStartJob(JobParameters(null, null, 185, null, null, null, 0, false, false, false, null, null, null)))
        engine.waitFor("job finished") { shadowOf(job).isJobFinished }
        // A fully drained queue asks for no reschedule.
        assertFalse(shadowOf(job).isRescheduleNeeded)
        assertEquals("a", JSONObject(server.takeRequest().body.readUtf8()).getJSONObject("location").getString("uuid"))
        assertEquals(0, BGGeoEngine.pendingCount())
        server.shutdown()
    }

    @Test
    fun graceElapsedStaysAwakeUnlessEveryGateHolds() {
        // Each step breaks one gate at a time and checks that the grace alarm leaves the engine
        // awake: background location denied, dormantOnStationary off, moving pace, and tracking
        // stopped.
        persisted()
        engine.init()
        shadowOf(engine.app).denyPermissions(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        BGGeoEngine.onDormantGraceElapsed()
        assertFalse(BGGeoEngine.isDormant)
        engine.grantLocation()
        BGGeoEngine.applyConfig(JSONObject().put("dormantOnStationary", false))
        BGGeoEngine.onDormantGraceElapsed()
        assertFalse(BGGeoEngine.isDormant)
        BGGeoEngine.applyConfig(JSONObject().put("dormantOnStationary", true))
        // Pace is set back to stationary after the check so that only stopped tracking blocks the
        // last attempt.
        BGGeoEngine.changePace(true)
        BGGeoEngine.onDormantGraceElapsed()
        BGGeoEngine.changePace(false)
        assertFalse(BGGeoEngine.isDormant)
        BGGeoEngine.stopTracking()
        BGGeoEngine.onDormantGraceElapsed()
        assertFalse(BGGeoEngine.isDormant)
    }

    @Test
    fun failedDormantUploadRetriesAfter2sThen5sThenHandsOffToTheFlushJob() {
        engine.init()
        engine.idle()
        val looper = shadowOf(Looper.getMainLooper())
        var ran = 0
        // A failed result schedules the first retry 2000 ms out on the main looper; after that
        // runs, the next is 5000 ms out, and only once both have elapsed is job 185 scheduled.
        BGGeoEngine.handleUploadResult({ ran++ }, 0, false)
        assertEquals(2000, looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis())
        looper.idleFor(Duration.ofMillis(2000))
        assertEquals(5000, looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis())
        val scheduler = shadowOf(engine.app.getSystemService(JobScheduler::class.java))
        assertNull(scheduler.getPendingJob(185))
        looper.idleFor(Duration.ofMillis(5000))
        // By then the action has run once, and the flush job waits for any network type.
        assertEquals(1, ran)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, scheduler.getPendingJob(185).networkType)
        // With true as the third argument the action runs at once, with no delay.
        BGGeoEngine.handleUploadResult({ ran++ }, 0, true)
        assertEquals(2, ran)
    }
}
