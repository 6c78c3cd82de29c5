/*
 * Covers config merging and the foreground LocationService. Each applyConfig call merges into the
 * stored config, which is saved to preferences and read back through clamped typed readers. The
 * service tests start LocationService once with Robolectric. They then check its notification, its
 * self-stop when it may not track, and the running flags it shares with the engine.
 */
package com.jalterio

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceAndConfigTest {
    @get:Rule val engine = EngineRule()

    private fun startService() = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1)

    @Test
    fun applyConfigMergesPersistsAndFeedsTheReaders() {
        engine.init()
        // Defaults: always-authorization is wanted, the three flags are off, the grace is 120 s,
        // the wake interval is 30 min, and there is no alert.
        assertTrue(BGGeoEngine.wantsAlways())
        assertFalse(BGGeoEngine.startOnBoot() || BGGeoEngine.stopOnTerminate() || BGGeoEngine.dormantOnStationary())
        assertEquals(120_000L, BGGeoEngine.dormantGraceMs())
        assertEquals(1_800_000L, BGGeoEngine.dormantWakeIntervalMs())
        assertNull(BGGeoEngine.locationAuthorizationAlert())
        // The two calls merge, so keys set by the first call survive the second.
        BGGeoEngine.applyConfig(JSONObject().put("startOnBoot", true).put("dormantGrace", -5).put("dormantWakeInterval", 10))
        BGGeoEngine.applyConfig(JSONObject().put("stopOnTerminate", true).put("dormantOnStationary", true)
            .put("locationAuthorizationRequest", "WhenInUse").put("locationAuthorizationAlert", JSONObject().put("titleWhenOff", "Off")))
        engine.idle()
        val saved = JSONObject(engine.prefs().getString("config", null)!!)
        assertTrue(saved.getBoolean("startOnBoot") && saved.getBoolean("stopOnTerminate"))
        assertEquals("Off", saved.getJSONObject("locationAuthorizationAlert").getString("titleWhenOff"))
        assertTrue(BGGeoEngine.startOnBoot() && BGGeoEngine.stopOnTerminate() && BGGeoEngine.dormantOnStationary())
        // Requesting WhenInUse turns wantsAlways off.
        assertFalse(BGGeoEngine.wantsAlways())
        // A negative grace is raised to 0, and a wake interval of 10 comes back as 60,000 ms.
        assertEquals(0L, BGGeoEngine.dormantGraceMs())
        assertEquals(60_000L, BGGeoEngine.dormantWakeIntervalMs())
        assertEquals("Off", BGGeoEngine.locationAuthorizationAlert()!!["titleWhenOff"])
    }

    @Test
    fun serviceWithoutPermissionStopsItselfAndReentersDormancy() {
        // Enabled and dormant are persisted but no permission is granted, so the start is refused.
        engine.prefs().edit().putBoolean("enabled", true).putBoolean("dormant", true)
            .putString("config", JSONObject().put("dormantOnStationary", true).toString()).commit()
        val service = startService().get()
        // The refusal stops the service and clears both running flags. Because dormantOnStationary
        // is set, it also schedules a wake alarm.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(LocationService.running || BGGeoEngine.serviceStarted)
        assertNotNull(shadowOf(engine.app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
    }

    @Test
    fun serviceGoesForegroundWithTheConfiguredNotificationButTheLicenceRefusesTracking() {
        engine.grantLocation()
        engine.prefs().edit().putBoolean("enabled", true).commit()
        engine.init()
        // priority 1 yields a channel of high importance, and the hex colour string is parsed to
        // ARGB.
        BGGeoEngine.applyConfig(JSONObject().put("notification", JSONObject().put("title", "Trip").put("text", "On the road")
            .put("channelId", "trips").put("priority", 1).put("color", "#FF0000")))
        val service = startService().get()
        val n = shadowOf(service).lastForegroundNotification
        assertEquals("Trip", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("On the road", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("trips", n.channelId)
        assertEquals(1, n.priority)
        assertEquals(0xFFFF0000.toInt(), n.color)
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
            engine.app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("trips").importance)
        assertTrue(LocationService.running && BGGeoEngine.serviceStarted)
        // The service runs in the foreground, but the missing licence keeps tracking inactive.
        assertFalse(BGGeoEngine.stateMap().getBoolean("trackingActive"))
    }

    @Test
    fun taskRemovalWithStopOnTerminateStopsTrackingAndDestroyClearsFlags() {
        engine.grantLocation()
        engine.prefs().edit().putBoolean("enabled", true).commit()
        engine.init()
        BGGeoEngine.applyConfig(JSONObject().put("stopOnTerminate", true))
        val controller = startService()
        // With stopOnTerminate, task removal disables tracking, persists enabled as false and
        // stops the service. The running flag stays set until destroy.
        controller.get().onTaskRemoved(null)
        assertFalse(BGGeoEngine.isEnabled)
        assertFalse(engine.prefs().getBoolean("enabled", true))
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertTrue(LocationService.running)
        controller.destroy()
        assertFalse(LocationService.running || BGGeoEngine.serviceStarted)
    }
}
