/*
 * Opens the SQLite file "bgeo.db" at schema version 3. It holds location events (with a unique
 * uuid), geofences keyed by identifier, and log entries with an uploaded flag that defaults to 0.
 * New installs get all three tables from onCreate, and onUpgrade brings older files forward. Every
 * connection uses write-ahead logging with synchronous=NORMAL.
 */
package com.jalterio.internal

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, "bgeo.db", null, 3) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS location_events (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT UNIQUE, timestamp INTEGER, json TEXT NOT NULL)",
        )
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS geofences (identifier TEXT PRIMARY KEY, json TEXT NOT NULL)",
        )
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS log_entries (id INTEGER PRIMARY KEY AUTOINCREMENT, ts_ms INTEGER NOT NULL, level INTEGER NOT NULL, src TEXT NOT NULL, event TEXT NOT NULL, message TEXT, data TEXT, uploaded INTEGER NOT NULL DEFAULT 0)",
        )
    }

    override fun onUpgrade(
        db: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int,
    ) {
        // A version-1 file has no log table, so it is created here already including `uploaded`.
        // The else branch ensures that only a version-2 file gets the ALTER, since adding a column
        // that already exists fails in SQLite.
        if (oldVersion < 2) {
            // The created table already has the `uploaded` column.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS log_entries (id INTEGER PRIMARY KEY AUTOINCREMENT, ts_ms INTEGER NOT NULL, level INTEGER NOT NULL, src TEXT NOT NULL, event TEXT NOT NULL, message TEXT, data TEXT, uploaded INTEGER NOT NULL DEFAULT 0)",
            )
        } else if (oldVersion < 3) {
            // v3: add the `uploaded` column.
            db.execSQL(
                "ALTER TABLE log_entries ADD COLUMN uploaded INTEGER NOT NULL DEFAULT 0",
            )
        }
    }

    /**
     * onConfigure runs before onCreate and onUpgrade, so WAL is active from the first open.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.enableWriteAheadLogging()
    }

    override fun onOpen(db: SQLiteDatabase) {
        // This runs on every open because synchronous is a per-connection setting.
        db.execSQL("PRAGMA synchronous=NORMAL")
    }
}
