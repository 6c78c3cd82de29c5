package com.jalterio

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.jalterio.internal.UploadOutcome
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists accepted location events and uploads them to a configured HTTP endpoint.
 *
 * - Events are uploaded oldest-first, one per request or in batches when batch sync
 *   is on, removing records from the DB only after the server returns success (2xx).
 *   Retryable failures leave them in place and schedule a backoff retry.
 * - The location JSON is nested under the configurable root key (default `"location"`),
 *   optional extra params merge at the top level, and the method is from a fixed
 *   allowlist (POST/PUT/PATCH).
 *
 * Uploads run on a background thread and never block callers.
 */
object BGGeoHttpStore {

    // Configuration (written in configure, read on the upload thread).
    private var url: String? = null
    private var method: String = "POST"
    private var headers: Map<String, String> = emptyMap()
    private var params: Map<String, Any?> = emptyMap()
    private var rootKey: String = "location"
    private var autoSyncEnabled: Boolean = true
    private var disableAutoSyncOnCellular: Boolean = false
    @Volatile private var onCellular: Boolean = false
    @Volatile private var connected: Boolean? = null
    /** True when the default network has validated internet connectivity; false
     *  while the state is still unknown. */
    fun isConnected(): Boolean = connected ?: false
    private var connectivityManager: ConnectivityManager? = null

    private var maxRecordsToPersist: Int = -1
    private var autoSyncThreshold: Int = 0
    private var batchSync: Boolean = false
    private var maxBatchSize: Int = -1

    // OAuth-style token refresh configuration.
    private var refreshUrl: String? = null
    @Volatile private var refreshToken: String? = null
    private var refreshPayload: LinkedHashMap<String, Any?>? = null
    private var refreshHeaders: Map<String, String> = emptyMap()

    @Volatile var onTokensRefreshed: ((String, String) -> Unit)? = null
    @Volatile var onRefreshFailed: ((Int) -> Unit)? = null
    @Volatile var onHttpResponse: ((Int, String) -> Unit)? = null
    @Volatile var onConnectivityChange: ((Boolean) -> Unit)? = null

    @Volatile private var httpClient: OkHttpClient = OkHttpClient()

    /**
     * Daemon thread, so a pending retry never keeps the process alive. It is single-threaded, so
     * retries run one at a time.
     */
    private val retryExecutor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "bgeo-http-retry").apply { isDaemon = true }
        }
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * SimpleDateFormat is not thread-safe; each thread gets its own UTC instance.
     */
    private val isoDateFormatHolder: ThreadLocal<SimpleDateFormat> = ThreadLocal.withInitial {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    fun init(context: Context) {
        // Ensure the DB is open; the connectivity callback is only registered once.
        BGGeoDb.init(context)
        if (connectivityManager == null) {
            val cm = context.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            connectivityManager = cm
            // Seed the known state so the first onCapabilitiesChanged has a baseline
            // to diff against.
            runCatching {
                // `== true` turns a missing network or missing capabilities into false rather than
                // leaving the state unknown.
                connected = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
                    ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
            }
            runCatching {
                cm?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                        // Counts as cellular only when no Wi-Fi or Ethernet transport is also
                        // present, so a mixed default network is not deferred.
                        val cellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                            !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                            !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        onCellular = cellular
                        updateConnected(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))

                        // Off cellular while cellular auto-sync is deferred: drain what
                        // was held back.
                        if (!cellular && disableAutoSyncOnCellular) {
                            maybeAutoSync()
                        }
                    }

                    override fun onLost(network: Network) {
                        // The lost network may have been the cellular one. The flag is reset and
                        // connectivity re-read from whatever default remains, with null meaning
                        // disconnected.
                        onCellular = false
                        // Read the current state of whatever network remains.
                        val nowCaps = runCatching {
                            cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
                        }.getOrNull()
                        updateConnected(
                            nowCaps != null &&
                                nowCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        )
                    }
                })
            }.onFailure {
                // Don't crash the feature over connectivity detection, but don't
                // hide a failure to learn about network changes either.
                BGGeoLogger.warn("http.netmon.fail", "network callback registration failed: $it")
            }
        }
    }

    /** Store the new connectivity state and notify only on an actual change from a known state. */
    private fun updateConnected(nowConnected: Boolean) {
        val wasConnected = connected
        connected = nowConnected
        val cb = onConnectivityChange
        // A transition from the unknown (null) state only sets the baseline. Listeners hear only
        // real changes between two known states.
        if (wasConnected != null && wasConnected != nowConnected && cb != null) {
            cb(nowConnected)
        }
    }

    fun configure(config: Map<String, Any?>) {
        url = config["url"] as? String
        // Case-insensitive: "put" becomes "PUT". Anything outside the allowlist, such as "GET",
        // falls back to POST.
        method = (config["method"] as? String)?.uppercase()
            ?.takeIf { it in setOf("POST", "PUT", "PATCH") } ?: "POST"
        val headerMap = HashMap<String, String>()
        (config["headers"] as? Map<*, *>)?.forEach { (k, v) ->
            if (k is String && v != null) headerMap[k] = v.toString()
        }
        params = (config["params"] as? Map<*, *>)
            ?.mapNotNull { (k, v) -> if (k is String) k to v else null }?.toMap() ?: emptyMap()
        rootKey = (config["httpRootProperty"] as? String).let {
            if (it.isNullOrEmpty()) "location" else it
        }

        // Authorization block (OAuth-style refresh on 401/403). The refresh config is
        // nested under `authorization`, with a fallback to top-level keys.
        val authorization = config["authorization"] as? Map<*, *>
        if (authorization != null) {
            val bearer = (authorization["accessToken"] as? String)?.takeIf { it.isNotEmpty() }
            if (bearer != null) {
                headerMap["Authorization"] = "Bearer $bearer"
            }
            // refreshUrl is replaced even with null, but the refresh token is overwritten only by
            // a non-empty value, so a token obtained by an earlier refresh survives a reconfigure
            // without one.
            refreshUrl = authorization["refreshUrl"] as? String
            (authorization["refreshToken"] as? String)?.takeIf { it.isNotEmpty() }
                ?.let { refreshToken = it }
            refreshPayload = (authorization["refreshPayload"] as? Map<*, *>)
                ?.mapNotNull { (k, v) -> if (k is String) k to v else null }?.toMap(LinkedHashMap())
            refreshHeaders = (authorization["refreshHeaders"] as? Map<*, *>)
                ?.mapNotNull { (k, v) -> if (k is String && v != null) k to v.toString() else null }
                ?.toMap() ?: emptyMap()
        } else {
            refreshUrl = config["refreshUrl"] as? String
            (config["refreshToken"] as? String)?.takeIf { it.isNotEmpty() }
                ?.let { refreshToken = it }
            refreshPayload = null
            refreshHeaders = emptyMap()
        }
        // The rebuilt map replaces any Authorization header injected by a previous token refresh.
        headers = headerMap

        autoSyncEnabled = config["autoSync"] as? Boolean ?: true
        disableAutoSyncOnCellular = config["disableAutoSyncOnCellular"] as? Boolean ?: false
        logUrl = (config["logUrl"] as? String)?.takeIf { it.isNotEmpty() }
        // At least one day, so logs are never pruned the moment they are written.
        logMaxDays = ((config["logMaxDays"] as? Number)?.toInt() ?: 3).coerceAtLeast(1)

        // Retention: delete events older than maxDaysToPersist, then cap to
        // maxRecordsToPersist (oldest first). -1 = unlimited.
        (config["maxDaysToPersist"] as? Number)?.toInt()?.takeIf { it > 0 }
            ?.let { maxDaysToPersist = it }
        // -1 means unlimited. 0 is honoured as a cap, so every stored event is deleted.
        maxRecordsToPersist = (config["maxRecordsToPersist"] as? Number)?.toInt() ?: -1
        autoSyncThreshold = (config["autoSyncThreshold"] as? Number)?.toInt() ?: 0
        batchSync = config["batchSync"] as? Boolean ?: false
        maxBatchSize = (config["maxBatchSize"] as? Number)?.toInt() ?: -1

        val httpTimeoutMs = (config["httpTimeoutMs"] as? Number)?.toLong() ?: 30_000L
        httpClient = OkHttpClient.Builder()
            .connectTimeout(httpTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(httpTimeoutMs, TimeUnit.MILLISECONDS)
            .writeTimeout(httpTimeoutMs, TimeUnit.MILLISECONDS)
            .build()

        // Days to milliseconds: 2 days = 2 × 86,400,000 = 172,800,000 ms before now.
        BGGeoDb.pruneEventsBefore(System.currentTimeMillis() - maxDaysToPersist.toLong() * 24L * 60L * 60L * 1000L)
        BGGeoDb.pruneLogsBefore(System.currentTimeMillis() - logMaxDays.toLong() * 24L * 60L * 60L * 1000L)
        if (maxRecordsToPersist >= 0) {
            // Example: 120 stored with a cap of 100 deletes the 20 oldest.
            val over = (BGGeoDb.eventCount() - maxRecordsToPersist).coerceAtLeast(0)
            if (over > 0) BGGeoDb.deleteOldestEvents(over)
        }
        maybeAutoSync()
    }

    /** Store one accepted location event and kick an upload (if auto-sync). */
    fun persist(location: JSONObject) {
        // Events without a uuid get a random one, so every stored row has an identifier.
        val uuid = location.optString("uuid", "").ifEmpty { UUID.randomUUID().toString() }
        // The format needs exactly three fraction digits and a literal Z. Timestamps without
        // milliseconds or with a numeric offset fail to parse and get the current time instead.
        val ts = runCatching {
            isoDateFormatHolder.get()!!.parse(location.optString("timestamp", ""))?.time
        }.getOrNull() ?: System.currentTimeMillis()
        BGGeoDb.insertEvent(uuid, ts, location.toString())
        // Capping after the insert means a cap of 0 removes the event just stored.
        if (maxRecordsToPersist >= 0) {
            val over = (BGGeoDb.eventCount() - maxRecordsToPersist).coerceAtLeast(0)
            if (over > 0) BGGeoDb.deleteOldestEvents(over)
        }
        maybeAutoSync()
    }

    /**
     * Drain the queue now (unless an upload is already running, in which case this
     * is a no-op and the running drain will pick up newly queued events too).
     */
    @Synchronized
    fun sync() = sync(force = false, onDone = null)

    /**
     * Drain the queue now. If a drain is already running, [onDone] is queued and
     * notified with that drain's result. [force] also lifts any retry backoff
     * (explicit user/manual sync).
     */
    @Synchronized
    fun sync(force: Boolean, onDone: ((Boolean) -> Unit)?) {
        if (url.isNullOrEmpty()) {
            onDone?.invoke(false)
            return
        }
        // Checked under the callbacks' lock, so a callback cannot be queued after the finishing
        // drain has taken its snapshot.
        synchronized(pendingDoneCallbacks) {
            if (syncRunning) {
                BGGeoLogger.debug("sync.skip", "sync: drain already running")
                onDone?.let { pendingDoneCallbacks.add(it) }
                return
            }
        }
        if (!force && System.currentTimeMillis() < backoffUntilMs) {
            BGGeoLogger.debug(
                "sync.skip",
                "sync: in backoff for ${(backoffUntilMs - System.currentTimeMillis()) / 1000}s (failures=$consecutiveFailures)"
            )
            onDone?.invoke(false)
            return
        }
        // A forced sync also clears the backoff window, so later automatic syncs are not held back
        // by an earlier failure.
        if (force) backoffUntilMs = 0L
        // Set before the thread starts, so a second call arriving before drain begins sees a
        // running drain.
        syncRunning = true
        Thread { drain(onDone) }.start()
    }

    fun pendingCount(): Int = BGGeoDb.eventCount()

    /** All queued location payloads that parse as JSON. */
    fun pendingLocations(): List<JSONObject> =
        BGGeoDb.allEventsJson().mapNotNull {
            // Rows that fail to parse are skipped here but stay in the DB.
            runCatching { JSONObject(it) }.getOrNull()
        }

    /** Delete every queued location event without uploading. Returns count deleted. */
    fun destroyAll(): Int = BGGeoDb.deleteAllEvents()

    /** Delete a single queued location event by uuid. */
    fun destroyOne(uuid: String): Boolean = BGGeoDb.deleteEventByUuid(uuid)

    // =====================================================================
    // Plugin-internal log upload (separate from the consumer's event endpoint)
    // =====================================================================

    /** Configured log endpoint, or null to not upload logs at all. */
    private var logUrl: String? = null
    private var logMaxDays: Int = 3
    private var maxDaysToPersist: Int = 2

    fun pendingLogCount(): Int = BGGeoDb.pendingLogCount()

    // Callbacks from sync calls that arrive while a drain is already running;
    // they are notified with that drain's result when it finishes.
    private val pendingDoneCallbacks = ArrayList<(Boolean) -> Unit>()

    @Volatile private var syncRunning = false

    fun flushLogs() {
        // Without a log endpoint, logs are never uploaded and leave the DB only through logMaxDays
        // pruning.
        val endpoint = logUrl ?: return
        // Check-and-set under the lock, so only one log upload thread runs. The flag is cleared in
        // uploadLogs' finally.
        synchronized(this) {
            if (logsFlushing) return
            logsFlushing = true
        }
        Thread { uploadLogs(endpoint) }.start()
    }

    // =====================================================================
    // Auto-sync policy + upload core
    // =====================================================================

    /** Kick an upload if auto-sync is on, not on a deferred cellular link, and
     *  the queued count has reached the threshold (<= 0 = on every insert). */
    private fun maybeAutoSync() {
        if (!autoSyncEnabled) return
        if (disableAutoSyncOnCellular && onCellular) {
            BGGeoLogger.debug("http.autosync.cellular_skip", "autoSync deferred: cellular + disableAutoSyncOnCellular")
            return
        }
        val n = BGGeoDb.eventCount()
        if (n < 1) return
        // Example: with a threshold of 5, four queued events wait and the fifth insert triggers an
        // upload.
        if (autoSyncThreshold > 0 && n < autoSyncThreshold) return
        sync()
    }

    /** Clears the running flag and reports [done] to [onDone] and every queued callback. */
    private fun finishDrain(done: Boolean, onDone: ((Boolean) -> Unit)?) {
        // Cleared before any callback runs, so a callback that calls sync again starts a new drain
        // instead of being queued and never notified.
        syncRunning = false
        onDone?.invoke(done)
        // Snapshot and clear under the lock, then invoke outside it, so a callback that queues
        // another callback cannot deadlock or mutate the list mid-iteration.
        val pending: List<(Boolean) -> Unit> = synchronized(pendingDoneCallbacks) {
            pendingDoneCallbacks.toList().also { pendingDoneCallbacks.clear() }
        }
        pending.forEach { it(done) }
    }

    private fun drain(onDone: ((Boolean) -> Unit)?) {
        var done = false
        var reauthed = false  // at most one refresh-and-retry per drain
        try {
            while (true) {
                val total = BGGeoDb.eventCount()
                if (total == 0) {
                    consecutiveFailures = 0
                    splitBatchMode = false
                    done = true
                    // Queue is empty: piggyback a plugin-log upload.
                    flushLogs()
                    return
                }

                // Batch size: one row when batch sync is off or while isolating a rejected batch.
                // Otherwise the whole queue when maxBatchSize <= 0, else the smaller of the two.
                // Example: 250 queued with maxBatchSize 100 sends 100 per request.
                val batch = if (!batchSync || splitBatchMode) 1
                            else if (maxBatchSize <= 0) total
                            else minOf(total, maxBatchSize)
                val pend = BGGeoDb.oldestEvents(batch.coerceAtLeast(1))

                // Decode each row; drop rows that don't parse as JSON (can't resend them).
                val decoded = ArrayList<BGGeoDb.EventRow>()
                for (row in pend) {
                    val ok = runCatching { JSONObject(row.json) }.isSuccess
                    if (ok) decoded.add(row) else BGGeoDb.deleteEvents(listOf(row.id))
                }
                // The malformed rows were deleted above, so re-querying makes progress and cannot
                // loop forever on the same rows.
                if (decoded.isEmpty()) continue  // all rows were malformed; re-query

                val bodyJson = buildEventsBody(decoded.map { it.json })
                val requestBuilder = Request.Builder()
                    .url(url!!)
                    .method(method, bodyJson.toRequestBody(jsonMediaType))
                headers.forEach { (k, v) ->
                    if (!k.equals("Content-Type", ignoreCase = true)) requestBuilder.addHeader(k, v)
                }
                val result = runCatching {
                    httpClient.newCall(requestBuilder.build()).execute().use { response ->
                        response.code to runCatching { response.peekBody(1024).string() }.getOrElse { "" }
                    }
                }
                val status = result.getOrNull()?.first

                // Log outcome coarsely: success as debug, failure as warn (never per-request info)
                if (status == null) {
                    val error = result.exceptionOrNull()
                    BGGeoLogger.warn(
                        "http.fail",
                        "upload failed: ${error?.javaClass?.simpleName}: ${error?.message} (batch=${decoded.size} queued=$total)"
                    )
                } else if (status !in 200..299) {
                    BGGeoLogger.warn("http.fail", "upload rejected: HTTP $status (batch=${decoded.size} queued=$total)")
                } else {
                    BGGeoLogger.debug("http.ok", "uploaded ${decoded.size} (queued=$total)")
                }
                onHttpResponse?.invoke(
                    status ?: 0,
                    (result.getOrNull()?.second ?: result.exceptionOrNull()?.message ?: "").take(1024)
                )

                // OAuth refresh-and-retry: one reauth + immediate retry per drain.
                if ((status == 401 || status == 403) && !reauthed && refreshAccessToken()) {
                    reauthed = true
                    continue
                }

                val outcome = when {
                    status == null -> UploadOutcome.RETRY
                    status in 200..299 -> UploadOutcome.SUCCESS
                    // These statuses are treated as permanent: resending the same body cannot
                    // change the answer, so the rows are dropped instead of retried.
                    status == 400 || status == 404 || status == 410 || status == 413 || status == 422 ->
                        UploadOutcome.DROP
                    else -> UploadOutcome.RETRY
                }

                when (outcome) {
                    UploadOutcome.SUCCESS -> {
                        BGGeoDb.deleteEvents(decoded.map { it.id })
                        consecutiveFailures = 0
                        splitBatchMode = false
                    }
                    UploadOutcome.RETRY -> {
                        scheduleBackoffRetry()
                        return
                    }
                    UploadOutcome.DROP -> {
                        // Permanent reject: split to singles once to isolate any poison
                        // record, then drop singles on subsequent rejects.
                        if (decoded.size > 1) {
                            splitBatchMode = true
                        } else {
                            BGGeoDb.deleteEvents(decoded.map { it.id })
                            splitBatchMode = false
                        }
                    }
                }
            }
        } finally {
            // Runs on every exit path, including an exception, so syncRunning is always cleared.
            // `done` stays false unless the queue was emptied.
            finishDrain(done, onDone)
        }
    }

    // ---- Backoff / retry policy ----
    @Volatile private var consecutiveFailures: Int = 0
    @Volatile private var backoffUntilMs: Long = 0
    @Volatile private var splitBatchMode: Boolean = false

    /**
     * Called from [drain] after an upload it judges RETRY. Raises [backoffUntilMs]
     * (5 s doubling per consecutive failure, capped at 5 min) and schedules a single
     * one-shot retry via [retryExecutor] that re-enters [sync].
     */
    private fun scheduleBackoffRetry() {
        consecutiveFailures++
        val delayMs = if (consecutiveFailures <= 0) 0L else {
            // Delay is 5 s doubled per consecutive failure: failures 1→5 s, 2→10 s, 3→20 s, 4→40
            // s, 5→80 s, 6→160 s, 7→320 s, which is clamped to 300 s. The shift is capped at 20 so
            // the product stays inside a Long.
            var d = 5000L shl minOf(consecutiveFailures - 1, 20)
            // Clamp to 5 minutes. The non-positive check also covers a shifted value that came out
            // negative or zero.
            if (d <= 0L || d > 300_000L) d = 300_000L
            d
        }
        backoffUntilMs = System.currentTimeMillis() + delayMs
        runCatching {
            // The retry re-enters sync, which skips if a drain is already running.
            retryExecutor.schedule(Runnable { sync() }, delayMs, TimeUnit.MILLISECONDS)
        }
    }

    // ---- Plugin-log upload (separate endpoint) ----
    @Volatile private var logsFlushing = false

    /** Upload pending plugin logs page by page; a page is marked uploaded once the
     *  server answered it with anything but a transient failure. */
    private fun uploadLogs(endpoint: String) {
        var reauthed = false
        try {
            while (true) {
                // A page holds at most 100 rows: a full page means more may be
                // pending, so loop for another request in the same flush.
                val rows = BGGeoDb.pendingOldestLogs(100)
                if (rows.isEmpty()) break
                val arr = JSONArray()
                for (r in rows) {
                    val o = JSONObject()
                    o.put("ts", isoDateFormatHolder.get()!!.format(Date(r.tsMs)))
                    // Numeric log levels as stored in the DB.
                    o.put("level", when (r.level) {
                        BGGeoLogger.LEVEL_ERROR -> "error"
                        BGGeoLogger.LEVEL_WARN -> "warn"
                        BGGeoLogger.LEVEL_DEBUG -> "debug"
                        BGGeoLogger.LEVEL_VERBOSE -> "verbose"
                        else -> "info"
                    })
                    o.put("src", r.src); o.put("event", r.event)
                    r.message?.let { o.put("message", it) }
                    // `data` is stored as JSON text; send it as an object when it parses.
                    r.data?.let { o.put("data", runCatching { JSONObject(it) }.getOrNull() ?: it) }
                    arr.put(o)
                }
                val body = JSONObject().put("events", arr)
                val bodyStr = body.toString()
                val requestBuilder = Request.Builder()
                    .url(endpoint)
                    .post(bodyStr.toRequestBody(jsonMediaType))
                headers.forEach { (k, v) ->
                    if (!k.equals("Content-Type", ignoreCase = true)) requestBuilder.addHeader(k, v)
                }
                val code = runCatching {
                    httpClient.newCall(requestBuilder.build()).execute().use { it.code }
                }.getOrNull()
                if ((code == 401 || code == 403) && !reauthed && refreshAccessToken()) {
                    reauthed = true
                    continue
                }
                // No response, 5xx and 429 are transient — keep rows queued and stop
                // flushing. Everything else in 200..499 won't change on retry, so the
                // page is marked uploaded.
                if (code == null || code !in 200..499 || code == 429) break
                BGGeoDb.markLogsUploaded(rows.map { it.id })
                // A short page means nothing more is pending right now.
                if (rows.size < 100) break
            }
        } finally {
            logsFlushing = false
        }
    }

    // ---- OAuth refresh ----

    /**
     * Re-mint the access token using the configured refresh endpoint. POSTs either the
     * configured payload template (with `{refreshToken}` substituted) or
     * `{refresh_token: <token>}`, accepts `{access_token, refresh_token}` (flat or
     * nested under `data`), and on success keeps both tokens and injects
     * `Authorization: Bearer <new>` so any retry uses the new token. A new
     * refresh_token replaces the old; if absent, the existing one is kept.
     * Returns true if a new access token was obtained.
     */
    private fun refreshAccessToken(): Boolean {
        val endpoint = refreshUrl
        val token = refreshToken
        // A refresh needs both an endpoint and a token; without either, a 401/403 is handled like
        // any other status.
        if (endpoint.isNullOrEmpty() || token.isNullOrEmpty()) return false
        val payloadObj = JSONObject()
        val template = refreshPayload
        if (!template.isNullOrEmpty()) {
            template.forEach { (k, v) ->
                val value = if (v is String) v.replace("{refreshToken}", token) else v
                // A null template value is sent as JSON null rather than omitting the key.
                payloadObj.put(k, JSONObject.wrap(value) ?: JSONObject.NULL)
            }
        } else {
            payloadObj.put("refresh_token", token)
        }
        val requestBuilder = Request.Builder()
            .url(endpoint)
            .post(payloadObj.toString().toRequestBody(jsonMediaType))
        refreshHeaders.forEach { (k, v) ->
            if (!k.equals("Content-Type", ignoreCase = true)) requestBuilder.addHeader(k, v)
        }
        val response = runCatching {
            httpClient.newCall(requestBuilder.build()).execute().use { it.code to it.body?.string() }
        }.getOrNull()
        if (response == null) {
            // 0 tells the listener the refresh request got no HTTP response at all.
            onRefreshFailed?.invoke(0)
            return false
        }
        val (code, bodyStr) = response
        if (code in 200..299 && !bodyStr.isNullOrEmpty()) {
            val tokens = runCatching {
                val json = JSONObject(bodyStr)
                // Some refresh endpoints nest the tokens under `data`; it is used when present.
                val node = json.optJSONObject("data") ?: json
                // The access token is taken from the first non-empty of access_token, accessToken
                // or token.
                val newAccess = node.optString("access_token", "").ifEmpty { node.optString("accessToken", "") }.ifEmpty { node.optString("token", "") }
                val newRefresh = node.optString("refresh_token", "").ifEmpty { node.optString("refreshToken", "") }
                // Keep the current refresh token when the response does not include a new one.
                val effectiveRefresh = newRefresh.ifEmpty { token }
                if (newAccess.isEmpty()) null else newAccess to effectiveRefresh
            }.getOrNull()
            if (tokens == null) {
                onRefreshFailed?.invoke(code)
                return false
            }
            val (newAccess, effectiveRefresh) = tokens
            refreshToken = effectiveRefresh
            // Built as a new map and assigned whole, so the upload thread never sees a
            // half-updated header map.
            headers = headers.toMutableMap().apply { put("Authorization", "Bearer $newAccess") }
            onTokensRefreshed?.invoke(newAccess, effectiveRefresh)
            return true
        }
        onRefreshFailed?.invoke(code)
        return false
    }

    /** Build the top-level request body: extra params merged at the top level, the
     *  payload(s) nested under the root key (or spread flat when root key is "."). */
    private fun buildEventsBody(jsonStrings: List<String>): String {
        val o = JSONObject()
        // Extra params first; a same-named payload key overwrites them. Use
        // JSONObject.wrap so nested maps become real JSONObject/JSONArray rather
        // than Kotlin default toString() text.
        params.forEach { (k, v) -> o.put(k, JSONObject.wrap(v) ?: JSONObject.NULL) }
        // A single event is sent as an object only when batch sync is off. With batch sync on,
        // even one event goes as an array.
        if (jsonStrings.size == 1 && !batchSync) {
            if (rootKey == ".") {
                val single = JSONObject(jsonStrings[0])
                val keys = single.keys()
                // Payload keys are copied over the params, so a payload field wins over a
                // same-named param.
                while (keys.hasNext()) { val k = keys.next(); o.put(k, single.get(k)) }
            } else {
                o.put(rootKey, JSONObject(jsonStrings[0]))
            }
        } else {
            val arr = JSONArray()
            for (s in jsonStrings) arr.put(JSONObject(s))
            // Batch: nest the array under the root key. A "." root can't spread a
            // JSON array's numeric indices into named keys, so fall back to "location".
            o.put(if (rootKey == ".") "location" else rootKey, arr)
        }
        return o.toString()
    }
}
