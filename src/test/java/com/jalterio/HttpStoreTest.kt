/*
 * Checks the upload queue against a MockWebServer: row listing and deletion, single-row and batch
 * upload bodies, dropping permanently rejected rows, backoff after a server error, token refresh
 * on 401, and connectivity events. Auto sync is off in every configured test, so a request goes
 * out only when a sync is started; forcedSync waits on the sync callback, and each queued mock
 * response answers exactly one request in order.
 */
package com.jalterio

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class HttpStoreTest {
    @get:Rule val engine = EngineRule()
    private val server = MockWebServer()
    private val results = ArrayList<JSONObject?>()
    private val callback = object : BGGeoCallback {
        override fun success(result: JSONObject?) { results.add(result) }
        // Any error callback fails the test with its code.
        override fun error(code: String, message: String) = fail(code)
    }

    @After fun stop() = server.shutdown()

    private fun configure(config: JSONObject = JSONObject()) {
        engine.init()
        // autoSync off keeps inserts from starting uploads on their own, so the responses queued
        // by each test line up with the syncs it starts.
        BGGeoEngine.applyConfig(config.put("url", server.url("/loc").toString()).put("autoSync", false))
    }

    private fun insert(vararg uuids: String) = uuids.forEach { BGGeoEngine.insertLocation(JSONObject().put("uuid", it), callback) }

    private fun respond(vararg codes: Int) = codes.forEach { server.enqueue(MockResponse().setResponseCode(it)) }

    /**
     * The !! fails the test when no result arrives within 10 s.
     */
    private fun forcedSync(): Boolean {
        val done = ArrayBlockingQueue<Boolean>(1)
        BGGeoHttpStore.sync(true) { done.add(it) }
        return done.poll(10, TimeUnit.SECONDS)!!
    }

    private fun body() = JSONObject(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8())

    private fun uuids(a: JSONArray) = (0 until a.length()).joinToString("") { a.getJSONObject(it).getString("uuid") }

    @Test
    fun queuedLocationsUploadUnderTheRootKeyAndCanBeListedOrDestroyed() {
        configure()
        BGGeoEngine.insertLocation(JSONObject().put("uuid", "a").put("coords", JSONObject().put("latitude", 1.5)), callback)
        insert("b", "c")
        // Returns true for a row that was in the queue.
        assertTrue(BGGeoEngine.destroyLocation("b"))
        BGGeoEngine.getLocations(callback)
        assertEquals("ac", uuids(results.last()!!.getJSONArray("locations")))
        // Without batchSync each row goes in its own request, so two rows need two responses.
        respond(200, 200)
        BGGeoEngine.sync(callback)
        assertEquals(2, results.last()!!.getInt("count"))
        val first = body().getJSONObject("location")
        assertEquals("a", first.getString("uuid"))
        assertEquals(1.5, first.getJSONObject("coords").getDouble("latitude"), 0.0)
        assertEquals("c", body().getJSONObject("location").getString("uuid"))
        // The sync callback can come before the rows are deleted, hence the wait.
        engine.waitFor("queue drained") { BGGeoEngine.pendingCount() == 0 }
        assertEquals(listOf(200, 200), engine.named("http").map { it.getInt("status") })
        assertTrue(engine.named("http").all { it.getBoolean("success") })
        insert("d")
        BGGeoEngine.destroyLocations(callback)
        assertEquals(1, results.last()!!.getInt("count"))
        assertEquals(0, BGGeoEngine.pendingCount())
    }

    @Test
    fun permanentRejectionsDropRowsAfterSplittingTheBatch() {
        configure(JSONObject().put("batchSync", true))
        insert("a", "b", "c")
        // The first response, 422, splits the batch of three: a then gets 410, and bc gets 413 and
        // is split again, so b gets 400 and c 404. Every row ends up dropped.
        respond(422, 410, 413, 400, 404)
        assertTrue(forcedSync())
        // Batched bodies hold an array under location, where single uploads hold one object.
        assertEquals(listOf("abc", "a", "bc", "b", "c"), (1..5).map { uuids(body().getJSONArray("location")) })
        assertEquals(0, BGGeoEngine.pendingCount())
    }

    @Test
    fun serverErrorKeepsRowsAndBacksOffUntilAForcedSync() {
        configure()
        insert("a")
        respond(503, 200)
        // A 503 keeps the row and makes the sync report false.
        assertFalse(forcedSync())
        assertEquals(1, BGGeoEngine.pendingCount())
        val skipped = ArrayBlockingQueue<Boolean>(1)
        // An unforced sync during backoff reports false without sending a request, so the server
        // still counts one; a forced sync goes through.
        BGGeoHttpStore.sync(false) { skipped.add(it) }
        assertEquals(false, skipped.poll(5, TimeUnit.SECONDS))
        assertEquals(1, server.requestCount)
        assertTrue(forcedSync())
        assertEquals(2, server.requestCount)
        assertEquals(0, BGGeoEngine.pendingCount())
    }

    @Test
    fun unauthorizedUploadRefreshesTheTokenOrReportsTheFailure() {
        configure(JSONObject().put("authorization", JSONObject().put("accessToken", "old")
            .put("refreshUrl", server.url("/refresh").toString()).put("refreshToken", "r1")))
        insert("a")
        // Queued in this order: 401 for the upload, the refresh response with new tokens, then 200
        // for the retried upload.
        respond(401)
        server.enqueue(MockResponse().setBody("""{"access_token":"new","refresh_token":"r2"}"""))
        respond(200)
        assertTrue(forcedSync())
        // The three requests are the upload with the old token, the refresh with the old refresh
        // token, and the retry with the new token.
        val (upload, refresh, retry) = (1..3).map { server.takeRequest(5, TimeUnit.SECONDS)!! }
        assertEquals("Bearer old", upload.getHeader("Authorization"))
        assertEquals("r1", JSONObject(refresh.body.readUtf8()).getString("refresh_token"))
        assertEquals("Bearer new", retry.getHeader("Authorization"))
        assertTrue(engine.named("authorization").single().getBoolean("success"))
        // Both new tokens are stored and used from then on.
        assertEquals("new", BGGeoEngine.authStateMap().getString("accessToken"))
        assertEquals("r2", BGGeoEngine.authStateMap().getString("refreshToken"))

        insert("b")
        // This time the refresh gets 500: the sync fails and a failed authorization event carries
        // that status; the next forced sync gets the queued 200.
        respond(401, 500, 200)
        assertFalse(forcedSync())
        val failure = engine.named("authorization")[1]
        assertFalse(failure.getBoolean("success"))
        assertEquals(500, failure.getInt("status"))
        assertTrue(forcedSync())
    }

    @Test
    fun connectivityChangesAreEmittedOnlyOnTransitions() {
        engine.init()
        val cm = engine.app.getSystemService(ConnectivityManager::class.java)
        val networkCallback = shadowOf(cm).networkCallbacks.single()
        val caps = ShadowNetworkCapabilities.newInstance()
        val network = ShadowNetwork.newInstance(7)
        // The engine starts out disconnected, and capabilities without VALIDATED leave it that
        // way, so no event is emitted.
        assertFalse(BGGeoHttpStore.isConnected())
        networkCallback.onCapabilitiesChanged(network, caps)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Reporting VALIDATED twice emits only one true; removing it emits one false.
        networkCallback.onCapabilitiesChanged(network, caps)
        networkCallback.onCapabilitiesChanged(network, caps)
        shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        networkCallback.onCapabilitiesChanged(network, caps)
        assertEquals(listOf(true, false), engine.named("connectivitychange").map { it.getBoolean("connected") })
    }
}
