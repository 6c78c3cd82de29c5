package com.jalterio

import android.content.Context
import org.json.JSONObject

/**
 * GeofenceStore — the geofence registry, backed by BGGeoDb.
 *
 * Geofences are kept as per-geofence JSON objects keyed by identifier. An in-memory mirror
 * keeps the read path cheap; writes go to both the mirror and the DB. Adding an existing
 * identifier replaces it.
 *
 * [generation] increments on every mutation and on [init], so a caller can tell when the
 * registry changed. [init] also drops a loaded mirror unconditionally; the mirror re-loads
 * from the DB on the next read.
 *
 * [init] must run before any read.
 */
object GeofenceStore {

    private var generation: Long = 0L

    @Synchronized
    fun init(context: Context) {
        BGGeoDb.init(context)
        cache = null  // unconditional: a same-process re-init must drop a loaded mirror
        generation++
    }

    @Synchronized
    fun generation(): Long = generation

    @Synchronized
    fun all(): List<JSONObject> {
        // Returns deep copies via a JSON round trip, so callers cannot mutate the mirror.
        return loadCache().map { JSONObject(it.toString()) }
    }

    @Synchronized
    fun upsert(geofence: JSONObject) {
        val id = geofence.optString("identifier", "")
        // An entry without an identifier is ignored, and the generation does not change.
        if (id.isEmpty()) return

        val list = loadCache()
        // Stored as a copy so later changes to the caller's object do not reach the mirror or the
        // DB.
        val copy = JSONObject(geofence.toString())
        val idx = indexOf(id)
        if (idx == -1) list.add(copy) else list[idx] = copy

        BGGeoDb.upsertGeofence(id, copy.toString())
        generation++
    }

    /** Bulk upsert: a single DB call for the whole set. */
    @Synchronized
    fun upsertAll(geofences: List<JSONObject>) {
        val list = loadCache()
        val batch = geofences.mapNotNull { geofence ->
            val id = geofence.optString("identifier", "")
            // An entry with a blank identifier is dropped from the batch. With a duplicate
            // identifier in one call, the later copy replaces the earlier one in the mirror, and
            // both pairs go to the DB in order.
            if (id.isEmpty()) return@mapNotNull null
            val copy = JSONObject(geofence.toString())
            val idx = indexOf(id)
            if (idx == -1) list.add(copy) else list[idx] = copy
            id to copy.toString()
        }
        BGGeoDb.upsertGeofences(batch)
        // Bumped once per call, even when the batch is empty.
        generation++
    }

    @Synchronized
    fun remove(identifier: String): Boolean {
        val list = loadCache()
        val idx = indexOf(identifier)
        // An unknown identifier returns false without touching the DB or the generation.
        if (idx == -1) return false
        list.removeAt(idx)

        BGGeoDb.deleteGeofence(identifier)
        generation++
        return true
    }

    @Synchronized
    fun removeAll() {
        // Loads the mirror first so it exists, empty, in step with the cleared DB.
        loadCache().clear()

        BGGeoDb.deleteAllGeofences()
        generation++
    }

    @Synchronized
    fun get(identifier: String): JSONObject? {
        val idx = indexOf(identifier)
        if (idx == -1) return null

        return JSONObject(loadCache()[idx].toString())
    }

    @Synchronized
    fun exists(identifier: String): Boolean {
        return indexOf(identifier) != -1
    }

    // Cache

    private var cache: MutableList<JSONObject>? = null

    /**
     * Loads the mirror from the DB on first use. Rows with unparsable JSON, a blank identifier,
     * non-finite coordinates, or a non-finite or non-positive radius are skipped and counted:
     * one bad row must not discard the valid set.
     */
    private fun loadCache(): MutableList<JSONObject> {
        val cached = cache
        if (cached != null) return cached

        val list = ArrayList<JSONObject>()
        var dropped = 0
        for (json in BGGeoDb.allGeofencesJson()) {
            // Corrupt JSON is skipped and counted, not thrown:
            // one bad row must not lose the whole geofence set.
            val parsed = try {
                JSONObject(json)
            } catch (e: Throwable) {
                null
            }
            if (parsed == null || !isValid(parsed)) {
                dropped++
                continue
            }
            list.add(parsed)
        }
        if (dropped > 0) {
            BGGeoLogger.warn("geofence.store.dropped", "GeofenceStore: dropped $dropped invalid geofence(s) on load")
        }
        cache = list
        return list
    }

    private fun isValid(geofence: JSONObject): Boolean {
        val id = geofence.optString("identifier", "")
        if (id.isEmpty()) return false
        // NaN is the default, so a missing or non-numeric coordinate fails validation.
        if (!geofence.optDouble("latitude", Double.NaN).isFinite()) return false
        if (!geofence.optDouble("longitude", Double.NaN).isFinite()) return false
        val radius = geofence.optDouble("radius", Double.NaN)
        // A radius of 0 or below is rejected, as is a missing one.
        return radius.isFinite() && radius > 0.0
    }

    private fun indexOf(identifier: String): Int {
        // Linear scan over the mirror; this also triggers the first DB load.
        return loadCache().indexOfFirst { it.optString("identifier", "") == identifier }
    }
}
