package com.jalterio

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import com.jalterio.internal.GeofenceCircle
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manages app-defined geofences using Google Play Services GeofencingClient.
 * Singleton, thread-safe. Geofence definitions are kept in [GeofenceStore].
 *
 * OS limit handling:
 * OS registrations are capped at 99, or at [maxMonitored] when it is positive. With a
 * known location, only stored geofences within [proximityRadiusM] are registered,
 * nearest first by haversine distance; the rest stay persisted and are swapped in
 * on a later sync.
 */
object AppGeofenceManager {

    /**
     * Only the first context is kept, so later init calls are no-ops.
     */
    private lateinit var appContext: Context
    /**
     * These are lazy because both need appContext. Touching either before init throws, since
     * appContext is lateinit.
     */
    private val geofencingClientLazy = lazy { createGeofencingClient() }
    private val pendingIntentLazy = lazy { createGeofencePendingIntent() }
    private val geofencingClient: GeofencingClient by geofencingClientLazy
    private val geofencePendingIntent: PendingIntent by pendingIntentLazy

    /**
     * These are the ids taken to be registered with the OS. They are read and written only while
     * holding this object's lock.
     */
    private val activeIds = mutableSetOf<String>()
    private var active = false
    private var lastLocation: Location? = null

    // Cached (identifier, latitude, longitude) of the stored geofences; rebuilt whenever
    // the store generation changes.
    private var cachedRecords: List<GeofenceCircle>? = null
    private var cachedGeneration = -1L

    // Location and store generation used by the last sync pass.
    private var lastQueryLocation: Location? = null
    /**
     * -1 never equals a real generation, so the first updateProximity always syncs.
     */
    private var lastQueryGeneration = -1L

    // Movement below which updateProximity skips a re-sync.
    private const val RESYNC_MIN_MOVE_M = 25.0f

    /** ≤ 0 = unlimited (bounded only by the 99 hard cap). */
    private var maxMonitored = -1
    private var initialTriggerEntry = true

    private var proximityRadiusM = 1000.0

    var lastError: String? = null
        private set

    @Synchronized
    fun init(context: Context) {
        if (!AppGeofenceManager::appContext.isInitialized) {
            appContext = context.applicationContext
        }
    }

    @Synchronized
    fun configure(proximityRadiusM: Double, maxMonitored: Int, initialTriggerEntry: Boolean) {
        this.proximityRadiusM = proximityRadiusM
        this.maxMonitored = maxMonitored
        this.initialTriggerEntry = initialTriggerEntry
    }

    @Synchronized
    fun monitoredCount(): Int = activeIds.size

    @Synchronized
    fun setActive(active: Boolean) {
        this.active = active
        if (active) {
            // An empty map is passed because nothing left the store, so no removed definitions
            // need a fallback.
            syncGeofences(emptyMap())
        } else {
            // A failed OS removal is ignored, and the local set is cleared regardless.
            runCatching {
                geofencingClient.removeGeofences(geofencePendingIntent)
            }
            activeIds.clear()
        }
    }

    /**
     * Record the last known location. While app geofences are active, re-syncs unless the
     * stored set is unchanged since the last pass and the location moved less than
     * [RESYNC_MIN_MOVE_M] from the last query location.
     */
    @Synchronized
    fun updateProximity(location: Location) {
        lastLocation = location
        if (active) {
            val q = lastQueryLocation
            // With the store unchanged, a 20 m move skips the sync and a 30 m move re-syncs.
            val unchanged = lastQueryGeneration == GeofenceStore.generation() && q != null &&
                location.distanceTo(q) < RESYNC_MIN_MOVE_M
            if (!unchanged) syncGeofences(emptyMap())
        }
    }

    // ── Mutations (all @Synchronized) ─────────────────────────────────────

    /**
     * Validate and add a batch of geofences. Returns null on success, or an
     * error code string if validation fails (atomic — no partial writes).
     */
    @Synchronized
    fun add(geofences: List<JSONObject>): String? {
        // Validate all before persisting any
        for (def in geofences) {
            // Missing fields fall back to values that fail the check below: an empty id, radius
            // -1, or NaN coordinates.
            val id = def.optString("identifier", "")
            val radius = def.optDouble("radius", -1.0)
            val lat = def.optDouble("latitude", Double.NaN)
            val lon = def.optDouble("longitude", Double.NaN)

            if (id.isEmpty() || radius.isNaN() || radius <= 0 ||
                lat.isNaN() || lat < -90 || lat > 90 ||
                lon.isNaN() || lon < -180 || lon > 180
            ) {
                return "INVALID_GEOFENCE"
            }

            // At least one notifyOn* must be true
            val notifyEntry = def.optBoolean("notifyOnEntry")
            val notifyExit = def.optBoolean("notifyOnExit")
            val notifyDwell = def.optBoolean("notifyOnDwell")
            if (!notifyEntry && !notifyExit && !notifyDwell) {
                return "INVALID_GEOFENCE"
            }
        }

        // The store is written only after every entry has passed, so one bad entry leaves the
        // store untouched.
        GeofenceStore.upsertAll(geofences)
        if (active) {
            val addedIds = geofences.map { it.optString("identifier", "") }
            val alreadyActive = addedIds.filter { it in activeIds }
            if (alreadyActive.isNotEmpty()) {
                // Ids that are already registered are removed from the OS first and then
                // re-synced, so the new definitions take effect.
                activeIds.removeAll(alreadyActive.toSet())
                // Removal is asynchronous, and re-adding waits for its completion listener, which
                // takes the lock again and syncs only if still active. If removeGeofences throws
                // immediately, the sync runs at once instead.
                runCatching {
                    @Suppress("MissingPermission")
                    geofencingClient.removeGeofences(alreadyActive)
                        .addOnCompleteListener { synchronized(this) { if (active) syncGeofences(emptyMap()) } }
                }.onFailure {
                    resyncGeofences()
                }
            } else {
                // Proximity-aware partition — nearest geofences win the over-limit slots.
                syncGeofences(emptyMap())
            }
        }
        return null
    }

    /** Remove a single geofence by ID. Returns true if it existed and was removed. */
    @Synchronized
    fun remove(identifier: String): Boolean {
        // The definition is read before deletion so the "off" event can carry the full geofence.
        val removedDef = GeofenceStore.get(identifier)
        val existed = GeofenceStore.remove(identifier)
        if (active) {
            // Removing a registered geofence frees an OS slot; a stored non-registered
            // geofence may now fit.
            syncGeofences(removedDef?.let { mapOf(identifier to it) } ?: emptyMap())
        }
        return existed
    }

    /** Remove all persisted geofences. */
    @Synchronized
    fun removeAll() {
        // This snapshot is taken before clearing so syncGeofences can report full definitions in
        // "off".
        val previous = GeofenceStore.all().associateBy { it.optString("identifier") }
        GeofenceStore.removeAll()
        if (active) {
            syncGeofences(previous)
        }
    }

    // ── Internal ──────────────────────────────────────────────────────────

    /**
     * Reconcile OS registrations with the stored set: register the nearest geofences
     * within proximity (nearest-first, up to the OS cap), remove the rest, and emit
     * "geofenceschange" when anything changed.
     *
     * @param previous definitions used for removed ids that are no longer in the
     *                 persisted store.
     */
    @SuppressLint("MissingPermission")
    private fun syncGeofences(previous: Map<String, JSONObject>) {

        val loc = lastLocation

        // Reuse the cached (id, lat, lng) triples while the store generation is unchanged.
        val generation = GeofenceStore.generation()
        var records = cachedRecords
        // The stored definitions are re-read only when the generation has moved since the cache
        // was built.
        if (records == null || cachedGeneration != generation) {
            val defs = GeofenceStore.all()
            records = List(defs.size) { i -> defs[i].let { GeofenceCircle(it.optString("identifier"), it.optDouble("latitude"), it.optDouble("longitude")) } }
            cachedRecords = records
            cachedGeneration = generation
        }
        lastQueryLocation = loc
        lastQueryGeneration = GeofenceStore.generation()

        // The 0.0 fallbacks are never used for ranking, because a null location skips distances.
        val lat = loc?.latitude ?: 0.0
        val lng = loc?.longitude ?: 0.0
        val radiusM = proximityRadiusM

        // Nearest-first selection, capped at 99 OS registrations (or maxMonitored when positive).
        // Without a known location every stored geofence is a candidate, in store order.
        val capacity = if (maxMonitored > 0) minOf(maxMonitored, 99) else 99
        val desired: List<String> = if (capacity <= 0) {
            emptyList()
        } else {
            val ranked = if (loc == null) {
                // Without a location, proximityRadiusM is ignored and the first stored geofences
                // fill the capacity.
                records.map { 0.0 to it.id }
            } else {
                records.mapNotNull { circle ->
                    // Haversine distance in metres
                    val dLat = Math.toRadians(circle.latitude - lat)
                    val dLng = Math.toRadians(circle.longitude - lng)
                    val h = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                        Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(circle.latitude)) *
                        Math.sin(dLng / 2) * Math.sin(dLng / 2)
                    // Earth radius is 6,371 km, and min(1.0, …) keeps asin in its domain despite
                    // rounding. For example, 0.009° of latitude gives about 1,001 m.
                    val distance = 2 * 6.371E6 * Math.asin(Math.min(1.0, Math.sqrt(h)))
                    // A geofence beyond the radius is dropped even when capacity remains.
                    if (distance <= radiusM) distance to circle.id else null
                }.sortedBy { it.first }
            }
            ranked.take(capacity).map { it.second }
        }

        // This is a snapshot, because activeIds is modified in the loops below.
        val activeSnapshot = activeIds.toList()
        val desiredSet = desired.toSet()
        val activeSet = activeSnapshot.toSet()
        val toAdd = desired.filter { it !in activeSet }
        val toRemove = activeSnapshot.filter { it !in desiredSet }

        // Remove over-limit / out-of-proximity geofences
        val offJson = JSONArray()
        if (toRemove.isNotEmpty()) {
            // A failed OS removal is ignored. The ids still leave activeIds and are reported in
            // "off".
            runCatching {
                geofencingClient.removeGeofences(toRemove)
            }
        }
        for (id in toRemove) {
            // Prefer the stored definition, then the previous one, else a stub with the id only.
            val offDef = GeofenceStore.get(id) ?: previous[id] ?: JSONObject().put("identifier", id)
            offJson.put(offDef)
            activeIds.remove(id)
        }

        // Add new/updated nearest geofences
        val onJson = JSONArray()
        val glist = mutableListOf<Geofence>()
        val addedIds = mutableListOf<String>()
        for (id in toAdd) {
            // Ids no longer in the store are skipped, so they are neither registered nor reported.
            val def = GeofenceStore.get(id) ?: continue
            onJson.put(def)
            var transitionTypes = 0
            if (def.optBoolean("notifyOnEntry")) transitionTypes = transitionTypes or Geofence.GEOFENCE_TRANSITION_ENTER
            if (def.optBoolean("notifyOnExit"))  transitionTypes = transitionTypes or Geofence.GEOFENCE_TRANSITION_EXIT
            // Dwell registration also includes enter transitions.
            if (def.optBoolean("notifyOnDwell")) transitionTypes = transitionTypes or (Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_DWELL)
            val builder = Geofence.Builder()
                .setRequestId(def.optString("identifier"))
                .setCircularRegion(def.optDouble("latitude"), def.optDouble("longitude"), def.optDouble("radius").toFloat())
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transitionTypes)
                .setNotificationResponsiveness(30_000)
            if (def.optBoolean("notifyOnDwell")) {
                // Per-geofence loitering delay; non-positive values fall back to the default.
                val loiteringDelay = def.optInt("loiteringDelay", 300_000)
                // For example, loiteringDelay 0 or -5 becomes 300,000 ms, which is 5 minutes.
                builder.setLoiteringDelay(if (loiteringDelay > 0) loiteringDelay else 300_000)
            }
            val gf = builder.build()
            glist.add(gf)
            addedIds.add(id)
            // The id is added before the OS confirms, and the failure paths below roll it back.
            activeIds.add(id)
        }

        if (glist.isNotEmpty()) {
            val request = GeofencingRequest.Builder()
                .setInitialTrigger(
                    if (initialTriggerEntry) GeofencingRequest.INITIAL_TRIGGER_ENTER or GeofencingRequest.INITIAL_TRIGGER_DWELL else 0
                )
                .addGeofences(glist)
                .build()
            try {
                geofencingClient.addGeofences(request, geofencePendingIntent)
                    .addOnSuccessListener { synchronized(this) { lastError = null } }
                    .addOnFailureListener { e ->
                        synchronized(this) {
                            lastError = e.message
                            activeIds.removeAll(addedIds.toSet())
                        }
                    }
            } catch (e: SecurityException) {
                // A synchronous permission failure rolls back the same ids as an asynchronous
                // failure does.
                lastError = e.message
                activeIds.removeAll(addedIds.toSet())
            }
        }

        // Emit event if anything changed
        if (onJson.length() > 0 || offJson.length() > 0) {
            // The event is emitted as soon as the lists are non-empty, before the OS confirms
            // registration.
            BGGeoEngine.emit("geofenceschange", JSONObject().put("on", onJson).put("off", offJson))
        }
    }

    /**
     * Called by AppGeofenceReceiver when a transition event fires.
     */
    @Synchronized
    fun onTransition(action: String, ids: List<String>, triggering: Location?) {
        for (id in ids) {
            // Transitions for ids no longer stored are ignored.
            val def = GeofenceStore.get(id) ?: continue
            // The event is filtered against the current flags. For example, an ENTER on a
            // dwell-only geofence (dwell also registers ENTER) is not emitted.
            val notify = when (action) {
                "ENTER" -> def.optBoolean("notifyOnEntry")
                "EXIT" -> def.optBoolean("notifyOnExit")
                "DWELL" -> def.optBoolean("notifyOnDwell")
                else -> false
            }
            if (notify) {
                BGGeoEngine.emitAppGeofenceEvent(id, action, def, triggering)
            }
        }
    }

    /** Re-sync registered OS geofences with persisted definitions. */
    @Synchronized
    fun resyncGeofences() = syncGeofences(emptyMap())

    private fun createGeofencingClient(): GeofencingClient =
        LocationServices.getGeofencingClient(appContext)

    private fun createGeofencePendingIntent(): PendingIntent {
        val intent = Intent(appContext, AppGeofenceReceiver::class.java)
        // FLAG_MUTABLE lets Play Services add the geofencing event extras, and request code 2
        // keeps this PendingIntent distinct.
        return PendingIntent.getBroadcast(
            appContext,
            2,
            intent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
