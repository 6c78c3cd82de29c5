/*
 * Checks the geofence side: the public engine API and its licence refusal, validation of a batch,
 * selecting the nearest fences within the proximity radius, registration with the geofencing
 * client, and transition handling through the receiver. Most tests skip the licence by calling
 * AppGeofenceManager directly, then read emitted geofence and geofenceschange events, the rows
 * queued for upload, and the ids the geofencing client holds.
 */
package com.jalterio

import android.content.Intent
import android.location.Location
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.LocationServices
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeofenceTest {
    @get:Rule val engine = EngineRule()

    /**
     * Success results and error codes go into one list in the order the callbacks fire, so the
     * tests read them by index.
     */
    private val results = mutableListOf<Any?>()
    private val cb = object : BGGeoCallback {
        override fun success(result: JSONObject?) { results.add(result) }
        override fun error(code: String, message: String) { results.add(code) }
    }

    /**
     * Every fence has a 100 m radius at longitude 13.4; tests vary only the latitude and the
     * notify flags.
     */
    private fun fence(id: String, lat: Double, entry: Boolean = true, dwell: Boolean = false) = JSONObject()
        .put("identifier", id).put("latitude", lat).put("longitude", 13.4).put("radius", 100)
        .put("notifyOnEntry", entry).put("notifyOnDwell", dwell)

    private fun at(lat: Double) = Location("gps").apply { latitude = lat; longitude = 13.4; accuracy = 5f; time = 1_700_000_000_000 }

    private fun registered() = LocationServices.getGeofencingClient(engine.app).registeredGeofences.map { it.requestId }

    @Test
    fun geofenceApiAndTransitionThroughTheReceiver() {
        engine.prefs().edit().putBoolean("enabled", true).commit()
        engine.init()
        BGGeoEngine.addGeofences(JSONArray().put(fence("a", 52.5)), cb)
        // Through the engine API the add is refused with LICENSE_MISSING before anything is
        // stored.
        assertEquals("LICENSE_MISSING", results.removeAt(0))

        // AppGeofenceManager.add returns null when the batch is accepted.
        assertNull(AppGeofenceManager.add(listOf(fence("a", 52.5).put("extras", JSONObject().put("k", 1)), fence("b", 52.6))))
        BGGeoEngine.geofenceExists("a", cb)
        BGGeoEngine.getGeofences(cb)
        assertEquals(true, (results[0] as JSONObject).getBoolean("exists"))
        assertEquals(2, (results[1] as JSONObject).getJSONArray("geofences").length())

        // The intent carries the extras a GeofencingEvent is read from: an ENTER on fence a at a
        // location about 11 m north of its centre.
        AppGeofenceReceiver().onReceive(engine.app, Intent()
            .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
            .putExtra(GeofencingEvent.EXTRA_TRIGGERING_GEOFENCE_IDS, arrayOf("a"))
            .putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, at(52.5001)))
        val ev = engine.named("geofence").single()
        assertEquals("a", ev.getString("identifier"))
        assertEquals("ENTER", ev.getString("action"))
        assertEquals(52.5001, ev.getJSONObject("location").getJSONObject("coords").getDouble("latitude"), 1e-9)
        // The fence's extras are copied into the event.
        assertEquals(1, ev.getJSONObject("extras").getInt("k"))
        // The transition is also queued for upload, with the identifier, action and extras nested
        // under geofence.
        val stored = BGGeoHttpStore.pendingLocations().single().getJSONObject("geofence")
        assertEquals("a/ENTER/1", "${stored.getString("identifier")}/${stored.getString("action")}/${stored.getJSONObject("extras").getInt("k")}")

        results.clear()
        BGGeoEngine.removeGeofence("a", cb)
        BGGeoEngine.geofenceExists("a", cb)
        BGGeoEngine.removeGeofences(cb)
        BGGeoEngine.getGeofences(cb)
        // Index 1 is the exists answer after removal and index 3 the list after removing all;
        // indices 0 and 2 are the results of the two removals.
        assertEquals(false, (results[1] as JSONObject).getBoolean("exists"))
        assertEquals(0, (results[3] as JSONObject).getJSONArray("geofences").length())
    }

    @Test
    fun invalidGeofenceRejectsTheWholeBatch() {
        engine.init()
        // Each bad fence breaks one rule: empty identifier, radius 0, latitude 91, longitude -181,
        // neither entry nor dwell notification, or no latitude.
        val bad = listOf(
            fence("x", 52.5).put("identifier", ""), fence("x", 52.5).put("radius", 0), fence("x", 91.0),
            fence("x", 52.5).put("longitude", -181), fence("x", 52.5, entry = false), fence("x", 52.5).apply { remove("latitude") },
        )
        // Each bad fence is paired with a valid one, and the whole batch is refused, so nothing is
        // stored.
        for (b in bad) assertEquals(b.toString(), "INVALID_GEOFENCE", AppGeofenceManager.add(listOf(fence("ok", 52.5), b)))
        assertEquals(0, GeofenceStore.all().size)
        // A fence that notifies only on dwell is valid.
        assertNull(AppGeofenceManager.add(listOf(fence("ok", 52.5), fence("dwell", 52.5, entry = false, dwell = true))))
        assertEquals(2, GeofenceStore.all().size)
    }

    @Test
    fun onlyNearestFencesWithinProximityAreRegistered() {
        engine.init()
        BGGeoEngine.applyConfig(JSONObject().put("geofenceProximityRadius", 1000).put("maxMonitoredGeofences", 2))
        // ~100 m per 0.0009° of latitude
        AppGeofenceManager.add(listOf(fence("far", 52.6), fence("n3", 52.5063), fence("n2", 52.5027), fence("n1", 52.5009)))
        // From 52.5, n1, n2 and n3 are about 100, 300 and 700 m away, all inside 1000 m, and far
        // is about 11 km away; with a cap of 2 only n1 and n2 are registered, nearest first.
        AppGeofenceManager.updateProximity(at(52.5))
        AppGeofenceManager.setActive(true)
        assertEquals(listOf("n1", "n2"), registered())
        val on = engine.named("geofenceschange").single().getJSONArray("on")
        assertEquals("n1,n2", (0 until on.length()).joinToString(",") { on.getJSONObject(it).getString("identifier") })

        // At 52.599, far is about 100 m away and the n fences are over 10 km off, so far replaces
        // them and the change event lists n1 and n2 as off.
        AppGeofenceManager.updateProximity(at(52.599))
        assertEquals(listOf("far"), registered())
        val change = engine.named("geofenceschange").last()
        assertEquals("far", change.getJSONArray("on").getJSONObject(0).getString("identifier"))
        assertEquals(setOf("n1", "n2"), (0..1).map { change.getJSONArray("off").getJSONObject(it).getString("identifier") }.toSet())
    }

    @Test
    fun updateThenDeactivateBeforeTheOsRemovalCompletesRegistersNothing() {
        engine.init()
        // Updating fence a while active and then deactivating before the removal finishes must
        // leave nothing registered and report only one change.
        AppGeofenceManager.setActive(true)
        AppGeofenceManager.add(listOf(fence("a", 52.5)))
        AppGeofenceManager.add(listOf(fence("a", 52.5, dwell = true)))
        AppGeofenceManager.setActive(false)
        engine.idle()
        assertEquals(emptyList<String>(), registered())
        assertEquals(1, engine.named("geofenceschange").size)
    }

    @Test
    fun transitionsAreFilteredByNotifyFlags() {
        engine.init()
        AppGeofenceManager.add(listOf(fence("d", 52.5, entry = false, dwell = true), fence("e", 52.5)))
        // d notifies only on dwell, and e only on entry since notifyOnExit is never set, so the
        // ENTER on d, the EXIT on e and the DWELL on e are all dropped.
        AppGeofenceManager.onTransition("ENTER", listOf("d"), at(52.5))
        AppGeofenceManager.onTransition("EXIT", listOf("e"), at(52.5))
        AppGeofenceManager.onTransition("DWELL", listOf("d", "e"), at(52.5))
        assertEquals(listOf("d/DWELL"), engine.named("geofence").map { it.getString("identifier") + "/" + it.getString("action") })
    }
}
