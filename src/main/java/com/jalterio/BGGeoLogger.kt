package com.jalterio

import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * BGGeoLogger — unified logging across the Android plugin.
 *
 * Ordinary usage:
 *   BGGeoLogger.info("http.response", "HTTP POST /path -> 200")
 *   BGGeoLogger.warn("http.queue.max", "OFFLOAD mode: dropping oldest record")
 *
 * Messages go to logcat (android.util.Log, tag "BGGeo" by default) and, when enabled, persist
 * structured rows to the log_entries table via BGGeoDb.
 *
 * Persist levels:
 *   0  off   (default)
 *   1  error
 *   2  warn
 *   3  info
 *   4  debug
 *   5  verbose
 *
 * The level is a max-priority gate: [configure] with 3 persists error, warn and info rows. All
 * persistence happens on a background thread.
 */
object BGGeoLogger {
    const val LEVEL_OFF = 0
    const val LEVEL_ERROR = 1
    const val LEVEL_WARN = 2
    const val LEVEL_INFO = 3
    const val LEVEL_DEBUG = 4
    const val LEVEL_VERBOSE = 5

    private const val LOG_CAP = 25_000

    /** Pending row count at which the engine is asked to flush immediately. */
    private const val FLUSH_THRESHOLD = 100

    /** Optional callback invoked to flush pending rows; the engine wires this to a flush. */
    @Volatile
    var onFlushRequest: (() -> Unit)? = null

    @Volatile
    private var persistLevel: Int = LEVEL_OFF

    /**
     * Foreground gate for the debounced drain: while false, [scheduleFlush] schedules nothing and
     * [flushPending] does not invoke [onFlushRequest].
     */
    @Volatile
    var foreground: Boolean = false

    // Daemon thread so the log executor never keeps the process alive on its own.
    private val executor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor(java.util.concurrent.ThreadFactory { r ->
            Thread(r, "bgeo-log").apply { isDaemon = true }
        })

    /**
     * Set while a debounced flush is pending, so repeated inserts schedule only one.
     */
    private var flushScheduled = false

    /**
     * Schedules one debounced flush after a quiet period (3s), only while [foreground] is set and
     * no flush is already pending.
     */
    private fun scheduleFlush() {
        // Only ever runs on the bgeo-log executor thread, as does flushPending, so flushScheduled
        // is read and written from that one thread.
        if (!foreground || flushScheduled) return
        flushScheduled = true
        // A 3000 ms quiet period: inserts arriving within it ride on the flush already scheduled
        // rather than adding another.
        executor.schedule(Runnable { flushPending() }, 3000L, TimeUnit.MILLISECONDS)
    }

    /**
     * A debounced drain fired. Re-checks the foreground gate before invoking the drain callback.
     */
    private fun flushPending() {
        // Cleared before the gate check, so the next insert can schedule again even if this run
        // invokes nothing.
        flushScheduled = false
        val cb = onFlushRequest
        if (!foreground || cb == null) return
        cb.invoke()
    }

    /** Configure the persist gate. 0 = off (default), 1-5 = error..verbose. */
    fun configure(level: Int) {
        // Out-of-range values are clamped, e.g. configure(9) gives 5 (verbose) and configure(-1)
        // gives 0 (off).
        persistLevel = level.coerceIn(LEVEL_OFF, LEVEL_VERBOSE)
    }

    // Core logging call

    /**
     * Write a log row to logcat and (if enabled at this level) the database.
     *
     * @param level [LEVEL_ERROR]..[LEVEL_VERBOSE]; any other value is logged to logcat as verbose and never persisted.
     * @param event event label (e.g. "geofence.installed").
     * @param message optional human-readable summary; falls back to [event].
     * @param data optional payload stored with the persisted row.
     * @param tag logcat tag (default "BGGeo").
     * @param src persist source column (default "native").
     */
    fun log(
        level: Int,
        event: String,
        message: String? = null,
        data: String? = null,
        tag: String = "BGGeo",
        src: String = "native"
    ) {
        // The null-message fallback only affects logcat; the persisted row gets the raw message,
        // which may be null.
        val msg = message ?: event
        when (level) {
            LEVEL_ERROR -> Log.e(tag, msg)
            LEVEL_WARN -> Log.w(tag, msg)
            LEVEL_INFO -> Log.i(tag, msg)
            LEVEL_DEBUG -> Log.d(tag, msg)
            else -> Log.v(tag, msg)
        }
        // Logcat output above happens whatever the persist level; only persistence is gated.
        if (persistLevel == LEVEL_OFF) return
        // With the gate at 3, level 4 (debug) is dropped here and level 2 is persisted; levels
        // outside 1..5 are never persisted.
        if (level < LEVEL_ERROR || level > LEVEL_VERBOSE || level > persistLevel) return

        // Taken on the calling thread so the row carries the call time, not the time the executor
        // gets to it.
        val ts = System.currentTimeMillis()
        try {
            // A rejected submission must not crash the host either.
            executor.execute {
                try {
                    BGGeoDb.insertLog(ts, level, src, event, message, data)
                    val count = BGGeoDb.logCount()
                    // Trims back to exactly the cap, e.g. 25,003 rows deletes the 3 oldest.
                    if (count > LOG_CAP) BGGeoDb.deleteOldestLogs(count - LOG_CAP)
                    // Flush right away when the pending backlog reaches the threshold; otherwise debounce.
                    if (BGGeoDb.pendingLogCount() >= FLUSH_THRESHOLD) {
                        onFlushRequest?.invoke()
                    } else {
                        scheduleFlush()
                    }
                } catch (e: Throwable) {
                    // Logging must never crash the host app.
                }
            }
        } catch (e: Throwable) {
            // If the executor rejects the task the row is lost; the logcat line was already
            // written.
            return
        }
    }

    // Convenience wrappers

    fun error(event: String, message: String? = null, tag: String = "BGGeo") {
        // The wrappers persist no data and use the "native" source.
        log(LEVEL_ERROR, event, message, null, tag)
    }

    fun warn(event: String, message: String? = null, tag: String = "BGGeo") {
        log(LEVEL_WARN, event, message, null, tag)
    }

    fun info(event: String, message: String? = null, tag: String = "BGGeo") {
        log(LEVEL_INFO, event, message, null, tag)
    }

    fun debug(event: String, message: String? = null, tag: String = "BGGeo") {
        log(LEVEL_DEBUG, event, message, null, tag)
    }

    fun verbose(event: String, message: String? = null, tag: String = "BGGeo") {
        log(LEVEL_VERBOSE, event, message, null, tag)
    }
}
