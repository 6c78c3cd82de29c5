/*
 * Keeps location events, geofences and log entries in one SQLite database behind a single
 * process-wide object. Every public call runs through withDatabase, which locks on the object and
 * opens the helper's writable database. If SQLite fails twice, or init has not run, withDatabase
 * returns a fallback value. So init must run first; before that, reads give empty lists or zero
 * and writes do nothing. Events and logs are read in batches, oldest id first, then deleted or
 * marked uploaded, and trimmed by age or count. Geofences are keyed by identifier and replaced on
 * write.
 */
package com.jalterio

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteException
import android.util.Log
import com.jalterio.internal.DatabaseHelper

object BGGeoDb {
    /**
     * The id is the row id that deleteEvents takes back once the JSON has been handled.
     */
    data class EventRow(val id: Long, val json: String)
    data class LogRow(
        val id: Long,
        val tsMs: Long,
        val level: Int,
        val src: String,
        val event: String,
        val message: String?,
        val data: String?
    )

    /**
     * Stays null until init runs. withDatabase swaps in a new instance after it recreates the
     * database file.
     */
    private var helper: DatabaseHelper? = null
    /**
     * Only read after helper is non-null, and both are set together in init, so it is never read
     * uninitialised.
     */
    private lateinit var appContext: Context
    /**
     * The order of these columns fixes the indexes that readLogRows reads: 0 is id and 6 is data.
     */
    private val logColumns = arrayOf("id", "ts_ms", "level", "src", "event", "message", "data")

    @Synchronized
    fun init(context: Context) {
        // A repeat call returns here, so the helper is not replaced and the directories are only
        // deleted on the first call.
        if (helper != null) return
        appContext = context.applicationContext
        helper = DatabaseHelper(appContext)
        // Remove the leftover queue and geofence directories; both now live in bgeo.db.
        appContext.filesDir.resolve("bgeo_queue").deleteRecursively()
        appContext.filesDir.resolve("bgeo_geofences").deleteRecursively()
    }

    // ---- events ----

    fun insertEvent(uuid: String, timestampMs: Long, json: String): Unit =
        withDatabase({ db ->
            db.insertWithOnConflict(
                "location_events", null,
                ContentValues().apply {
                    // With CONFLICT_IGNORE, an insert that breaks a table constraint is skipped
                    // silently instead of throwing.
                    put("uuid", uuid); put("timestamp", timestampMs); put("json", json)
                },
                SQLiteDatabase.CONFLICT_IGNORE
            )
        }, Unit)

    /**
     * Returns at most limit rows, lowest id first, or an empty list when the database is
     * unavailable.
     */
    fun oldestEvents(limit: Int): List<EventRow> =
        withDatabase({ db ->
            db.query(
                "location_events", arrayOf("id", "json"),
                null, null, null, null, "id ASC", limit.toString()
            ).use { c ->
                buildList { while (c.moveToNext()) add(EventRow(c.getLong(0), c.getString(1))) }
            }
        }, emptyList())

    fun deleteEvents(ids: List<Long>) {
        // This guard avoids building "id IN ()", which is invalid SQL. For ids [3, 5] the clause
        // becomes "id IN (3,5)".
        if (ids.isEmpty()) return
        withDatabase({ db ->
            db.delete("location_events", "id IN (${ids.joinToString(",")})", null)
        }, Unit)
    }

    /**
     * Returns true only when a row was actually removed. It also returns false when the database
     * is unavailable.
     */
    fun deleteEventByUuid(uuid: String): Boolean =
        withDatabase({ db ->
            db.delete("location_events", "uuid = ?", arrayOf(uuid)) > 0
        }, false)

    fun eventCount(): Int =
        withDatabase({ db ->
            db.rawQuery("SELECT COUNT(*) FROM location_events", null).use { c ->
                if (c.moveToFirst()) c.getInt(0) else 0
            }
        }, 0)

    /**
     * There is no limit, so the whole table is loaded into memory.
     */
    fun allEventsJson(): List<String> =
        withDatabase({ db ->
            db.query("location_events", arrayOf("json"), null, null, null, null, "id ASC").use { c ->
                buildList { while (c.moveToNext()) add(c.getString(0)) }
            }
        }, emptyList())

    /**
     * Returns the number of rows removed, or 0 on failure.
     */
    fun deleteAllEvents(): Int =
        withDatabase({ db -> db.delete("location_events", null, null) }, 0)

    /**
     * The comparison is strict, so an event stamped exactly at cutoffMs is kept.
     */
    fun pruneEventsBefore(cutoffMs: Long): Unit =
        withDatabase({ db ->
            db.delete("location_events", "timestamp < ?", arrayOf(cutoffMs.toString()))
        }, Unit)

    fun deleteOldestEvents(n: Int) {
        // The subquery picks the n lowest ids. With ids 4, 7 and 9 and n = 2, rows 4 and 7 are
        // deleted. An n larger than the row count empties the table.
        if (n <= 0) return
        withDatabase({ db ->
            db.execSQL("DELETE FROM location_events WHERE id IN (SELECT id FROM location_events ORDER BY id ASC LIMIT $n)")
        }, Unit)
    }

    // ---- geofences ----

    fun allGeofencesJson(): List<String> =
        withDatabase({ db ->
            db.query("geofences", arrayOf("json"), null, null, null, null, "identifier ASC").use { c ->
                buildList { while (c.moveToNext()) add(c.getString(0)) }
            }
        }, emptyList())

    /**
     * CONFLICT_REPLACE removes any row that clashes on a constraint before inserting, so the new
     * json overrides the old one.
     */
    fun upsertGeofence(identifier: String, json: String): Unit =
        withDatabase({ db ->
            db.insertWithOnConflict(
                "geofences", null,
                ContentValues().apply { put("identifier", identifier); put("json", json) },
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }, Unit)

    fun upsertGeofences(rows: List<Pair<String, String>>) {
        if (rows.isEmpty()) return
        withDatabase({ db ->
            db.beginTransaction()
            try {
                rows.forEach { (identifier, json) ->
                    db.insertWithOnConflict(
                        "geofences", null,
                        ContentValues().apply { put("identifier", identifier); put("json", json) },
                        SQLiteDatabase.CONFLICT_REPLACE
                    )
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }, Unit)
    }

    fun deleteGeofence(identifier: String): Boolean =
        withDatabase({ db ->
            db.delete("geofences", "identifier = ?", arrayOf(identifier)) > 0
        }, false)

    /**
     * The trailing Unit drops the deleted-row count, so this returns Unit rather than Int.
     */
    fun deleteAllGeofences() =
        withDatabase({ db -> db.delete("geofences", null, null); Unit }, Unit)

    // ---- logs ----

    fun insertLog(tsMs: Long, level: Int, src: String, event: String, message: String?, data: String?): Unit =
        withDatabase({ db ->
            db.insert(
                "log_entries", null,
                ContentValues().apply {
                    // Null message or data values are stored as SQL NULL.
                    put("ts_ms", tsMs); put("level", level); put("src", src)
                    put("event", event); put("message", message); put("data", data)
                }
            )
        }, Unit)

    /**
     * Only rows with uploaded = 0 are returned, oldest first. Pass their ids to markLogsUploaded
     * so they are not returned again.
     */
    fun pendingOldestLogs(limit: Int): List<LogRow> =
        withDatabase({ db ->
            db.query(
                "log_entries", logColumns,
                "uploaded = 0", null, null, null, "id ASC", limit.toString()
            ).use { c -> readLogRows(c) }
        }, emptyList())

    fun markLogsUploaded(ids: List<Long>) {
        if (ids.isEmpty()) return
        // The rows stay in the table. Only their flag changes, so logCount still counts them.
        withDatabase({ db ->
            db.execSQL("UPDATE log_entries SET uploaded = 1 WHERE id IN (${ids.joinToString(",")})")
        }, Unit)
    }

    fun pendingLogCount(): Int =
        withDatabase({ db ->
            db.rawQuery("SELECT COUNT(*) FROM log_entries WHERE uploaded = 0", null).use { c ->
                if (c.moveToFirst()) c.getInt(0) else 0
            }
        }, 0)

    /**
     * Sorts newest first, the reverse of pendingOldestLogs.
     */
    fun newestLogs(limit: Int): List<LogRow> =
        withDatabase({ db ->
            db.query(
                "log_entries", logColumns,
                null, null, null, null, "id DESC", limit.toString()
            ).use { c -> readLogRows(c) }
        }, emptyList())

    fun logCount(): Int =
        withDatabase({ db ->
            db.rawQuery("SELECT COUNT(*) FROM log_entries", null).use { c ->
                if (c.moveToFirst()) c.getInt(0) else 0
            }
        }, 0)

    fun deleteAllLogs(): Int =
        withDatabase({ db -> db.delete("log_entries", null, null) }, 0)

    /**
     * A strict comparison on ts_ms: entries exactly at the cutoff survive.
     */
    fun pruneLogsBefore(cutoffMs: Long): Unit =
        withDatabase({ db ->
            db.delete("log_entries", "ts_ms < ?", arrayOf(cutoffMs.toString()))
        }, Unit)

    fun deleteOldestLogs(n: Int) {
        // Same count-based trim as deleteOldestEvents, applied to all log entries whether uploaded
        // or not.
        if (n <= 0) return
        withDatabase({ db ->
            db.execSQL("DELETE FROM log_entries WHERE id IN (SELECT id FROM log_entries ORDER BY id ASC LIMIT $n)")
        }, Unit)
    }

    /**
     * Reads by position in logColumns order. message and data are checked with isNull first,
     * because getString on a NULL column is not guaranteed to return null.
     */
    private fun readLogRows(c: Cursor): List<LogRow> = buildList {
        while (c.moveToNext()) {
            add(LogRow(
                c.getLong(0), c.getLong(1), c.getInt(2), c.getString(3), c.getString(4),
                if (c.isNull(5)) null else c.getString(5),
                if (c.isNull(6)) null else c.getString(6)
            ))
        }
    }

    // ---- helper ----

    /**
     * Run [block] against a writable database, serialised on this object.
     * Returns [default] when [init] has not run. If the file is corrupt (or
     * can't be opened) it is deleted and recreated before one retry; other
     * SQLite failures are retried once as they are. If the retry fails too,
     * [default] is returned.
     */
    @Synchronized
    private fun <T> withDatabase(block: (SQLiteDatabase) -> T, default: T): T {
        // Before init there is no helper, so every caller receives its fallback value.
        val h = helper ?: return default
        return try {
            block(h.writableDatabase)
        } catch (e: SQLiteException) {
            if (e is SQLiteDatabaseCorruptException || e is SQLiteCantOpenDatabaseException) {
                Log.w("BGGeoDb", "corrupt/unopenable database, recreating bgeo.db", e)
                // runCatching keeps a failing close from stopping the recovery.
                runCatching { h.close() }
                // Deleting the file discards every stored event, geofence and log entry.
                appContext.deleteDatabase("bgeo.db")
                helper = DatabaseHelper(appContext)
                try {
                    // The non-null assertion holds because helper was assigned on the line above,
                    // inside the same lock.
                    block(helper!!.writableDatabase)
                } catch (e2: SQLiteException) {
                    Log.e("BGGeoDb", "sqlite failure after retry", e2)
                    default
                }
            } else {
                Log.w("BGGeoDb", "transient sqlite failure, retrying once", e)
                try {
                    // The retry reuses the same helper. Exceptions that are not SQLiteException
                    // are not caught and reach the caller.
                    block(h.writableDatabase)
                } catch (e2: SQLiteException) {
                    Log.e("BGGeoDb", "sqlite failure after retry", e2)
                    default
                }
            }
        }
    }
}
