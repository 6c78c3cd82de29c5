/*
 * Checks how engine state reaches the host: the headless dispatcher named in manifest metadata,
 * and the state and provider maps built from preferences and permissions. It also covers the
 * provider and power-save broadcasts and the debug sound played on each location. The headless
 * test clears the emitter, so delivery falls back to the dispatcher class.
 */
package com.jalterio

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.PowerManager
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Records each event name it receives. The list lives in the companion so the test can read it
 * without holding the instance the engine creates.
 */
internal class RecordingDispatcher : BGGeoHeadlessDispatcher {
    override fun dispatch(context: Context, event: String, payload: JSONObject) { calls.add(event) }
    companion object { val calls = CopyOnWriteArrayList<String>() }
}

@RunWith(RobolectricTestRunner::class)
class StateAndEventsTest {
    @get:Rule val engine = EngineRule()

    private val locationManager get() = engine.app.getSystemService(LocationManager::class.java)

    private fun fix(time: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 52.0; longitude = 4.0; accuracy = 5f; this.time = time
    }

    @Test
    fun withoutAnEmitterHeadlessEventsGoToTheHostDispatcher() {
        // The companion list outlives each test, so it is cleared first.
        RecordingDispatcher.calls.clear()
        shadowOf(engine.app.packageManager).getInternalMutablePackageInfo(engine.app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("com.jalterio.HEADLESS_DISPATCHER", RecordingDispatcher::class.java.name) }
        BGGeoEngine.eventEmitter = null
        engine.init()
        engine.app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        engine.idle()
        // The provider change reaches the dispatcher but the directly emitted location does not,
        // so only providerchange is recorded.
        BGGeoEngine.emit("location", JSONObject())
        assertEquals(listOf("providerchange"), RecordingDispatcher.calls)
    }

    @Test
    fun stateAndStatusFollowPersistedStateAndPermissions() {
        engine.prefs().edit().putBoolean("enabled", true).putFloat("odometer", 42f).commit()
        engine.init()
        val state = BGGeoEngine.stateMap()
        assertTrue(state.getBoolean("enabled"))
        assertEquals(42.0, state.getDouble("odometer"), 0.0)
        // The status values follow the permissions held at each call. The same engine therefore
        // answers differently after each grant, with no second init.
        assertEquals(0, state.getInt("authorization"))
        assertEquals(1, BGGeoEngine.providerState().getInt("accuracyAuthorization"))
        engine.grantLocation(background = false)
        assertEquals(4, BGGeoEngine.providerState().getInt("status"))
        assertEquals(0, BGGeoEngine.providerState().getInt("accuracyAuthorization"))
        engine.grantLocation()
        assertEquals(3, BGGeoEngine.numericStatus())
    }

    @Test
    fun providerAndPowerSaveBroadcastsEmitEvents() {
        // GPS off with network on still counts as enabled.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        engine.init()
        engine.app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        engine.idle()
        val change = engine.named("providerchange").single()
        assertTrue(change.getBoolean("enabled") && change.getBoolean("network"))
        assertFalse(change.getBoolean("gps"))
        shadowOf(engine.app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        engine.app.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        engine.idle()
        assertTrue(engine.named("powersavechange").single().getBoolean("isPowerSaveMode"))
    }

    @Test
    fun debugModePlaysTheLocationSound() {
        // The sound must exist as a raw resource. ShadowMediaPlayer also needs media info for its
        // URI before a player can prepare it.
        val res = engine.app.resources.getIdentifier("debug_location", "raw", engine.app.packageName)
        assertNotEquals(0, res)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${engine.app.packageName}/$res"),
            ShadowMediaPlayer.MediaInfo(100, 0))
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        engine.init()
        BGGeoEngine.onLocationUpdate(fix(1_000_000))
        assertEquals(1, engine.named("location").size)
        // No player is created while debug is off. After debug is set, the next fix creates one
        // player for that resource and starts it.
        assertTrue(players.isEmpty())
        BGGeoEngine.applyConfig(JSONObject().put("debug", true))
        BGGeoEngine.onLocationUpdate(fix(1_001_000))
        assertEquals(listOf(res), players.map { it.sourceResId })
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
    }
}
