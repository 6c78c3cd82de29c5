/*
 * Checks the persisted log table: level filtering, and sending a full page of 100 rows to the log
 * URL and marking them uploaded. It also checks trimming at the row cap and replacing a database
 * path that cannot be opened. One test fills the table with raw SQL to reach the cap quickly.
 */
package com.jalterio

import android.database.sqlite.SQLiteDatabase
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogStoreTest {
    @get:Rule val engine = EngineRule()

    @Test
    fun levelGatesPersistedRowsAndAFullPageIsFlushedToTheLogUrl() {
        val server = MockWebServer().apply { enqueue(MockResponse()) }
        engine.init()
        BGGeoEngine.applyConfig(JSONObject().put("logLevel", BGGeoLogger.LEVEL_WARN).put("logUrl", server.url("/logs").toString()))
        // At warn level the info entry is dropped. The error plus 99 warnings then make the page
        // of 100 that triggers the upload.
        BGGeoLogger.info("t.info")
        BGGeoLogger.error("t.error")
        repeat(99) { BGGeoLogger.warn("t.warn", "w$it") }
        val events = JSONObject(server.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8()).getJSONArray("events")
        assertEquals(100, events.length())
        assertEquals("t.error", events.getJSONObject(0).getString("event"))
        assertEquals("error", events.getJSONObject(0).getString("level"))
        assertEquals("w98", events.getJSONObject(99).getString("message"))
        // Uploaded rows are marked, not deleted, so none stay pending while all 100 remain.
        engine.waitFor("rows marked uploaded") { BGGeoDb.pendingLogCount() == 0 }
        assertEquals(100, BGGeoDb.logCount())
        server.shutdown()
    }

    @Test
    fun persistedLogsAreCappedByDroppingTheOldest() {
        engine.init()
        BGGeoEngine.applyConfig(JSONObject().put("logLevel", BGGeoLogger.LEVEL_WARN))
        SQLiteDatabase.openDatabase(engine.app.getDatabasePath("bgeo.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            // One recursive statement inserts 25,000 rows, which fills the table to its cap.
            it.execSQL("INSERT INTO log_entries(ts_ms, level, src, event) WITH RECURSIVE n(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM n WHERE x < 25000) " +
                "SELECT ${System.currentTimeMillis()}, 2, 'native', 'fill' FROM n")
        }
        assertEquals(25_000, BGGeoDb.logCount())
        BGGeoLogger.warn("t.last")
        // The new warning must be stored as the newest row while the oldest is dropped, keeping
        // the count at 25,000.
        engine.waitFor("newest row kept") { BGGeoDb.newestLogs(1).single().event == "t.last" }
        engine.waitFor("oldest row trimmed") { BGGeoDb.logCount() == 25_000 }
    }

    @Test
    fun anUnopenableDatabaseFileIsDeletedAndRecreated() {
        // Garbage bytes are wiped by Android's DefaultDatabaseErrorHandler; a directory reaches BGGeoDb's recovery.
        assertTrue(engine.app.getDatabasePath("bgeo.db").mkdirs())
        // Init must replace the directory with a working database file that accepts a pending
        // record.
        engine.init()
        BGGeoHttpStore.persist(JSONObject().put("uuid", "a"))
        assertEquals(1, BGGeoEngine.pendingCount())
        assertTrue(engine.app.getDatabasePath("bgeo.db").isFile)
    }
}
