/*
 * Test rule that makes each Robolectric test start from the same engine state, even though the
 * engine objects live for the whole process. On the first use it snapshots every non-synthetic
 * static field of the listed owner classes; before each test it writes back non-final fields and
 * resets final ones in place, since their references cannot be replaced. It also installs an event
 * emitter that records every event the engine emits, and offers helpers for permissions,
 * preferences and waiting on background threads.
 */
package com.jalterio

import android.Manifest
import android.app.Application
import android.os.Looper
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The engine and its stores are process-wide objects that outlive a Robolectric test. Before each
 * test this puts their static state back as it was when first loaded, gives the engine a fresh
 * application and records every event it emits.
 */
class EngineRule : ExternalResource() {
    /**
     * A copy-on-write list, because events can be added from the HTTP and log threads while the
     * test thread reads them.
     */
    val events = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    lateinit var app: Application

    override fun before() {
        resetSingletons()
        app = RuntimeEnvironment.getApplication()
        // Set after the reset, because the reset puts the emitter field back to its value from the
        // snapshot.
        BGGeoEngine.eventEmitter = { name, body -> events.add(name to body) }
    }

    fun grantLocation(background: Boolean = true) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (background) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    fun init() = BGGeoEngine.init(app)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun named(name: String): List<JSONObject> = events.filter { it.first == name }.map { it.second }

    /** Persisted state as an earlier session left it, read by init. */
    fun prefs() = app.getSharedPreferences("com.jalterio.prefs", 0)

    /** Waits (bounded) for work on the HTTP and log threads. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // Gives up after 10 s, checking every 20 ms and running main-looper tasks between checks
        // so results posted there can land.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
            idle()
        }
    }

    private companion object {
        val owners = listOf(
            BGGeoEngine::class.java, BGGeoHttpStore::class.java, BGGeoDb::class.java, GeofenceStore::class.java,
            AppGeofenceManager::class.java, BGGeoLogger::class.java, LocationService::class.java,
        )
        /**
         * The sentinel that Kotlin's synchronized lazy uses for a value not yet computed; putting
         * it back makes the next access run the initializer again.
         */
        val uninitialized: Any = Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null)
        /**
         * Taken once, on the first reset, and reused by every later test.
         */
        var snapshot: List<Pair<Field, Any?>>? = null

        /** Lazy values get their initializer back; containers that started empty are emptied. */
        fun resetSingletons() {
            val saved = snapshot ?: owners.flatMap { c ->
                c.declaredFields.filter { Modifier.isStatic(it.modifiers) && !it.isSynthetic }
                    .map { f ->
                        f.isAccessible = true
                        val v = f.get(null)
                        // A lazy is saved as its initializer and not as the lazy object, since a
                        // computed lazy drops its initializer.
                        f to (if (v is Lazy<*>) lazyField(v, "initializer") else v)
                    }
            }.also { snapshot = it }
            for ((f, v) in saved) {
                // Non-final fields are simply assigned their saved value; the branches below
                // handle final fields, whose reference must be kept.
                if (!Modifier.isFinal(f.modifiers)) { f.set(null, v); continue }
                when (val current = f.get(null)) {
                    is Lazy<*> -> {
                        setLazyField(current, "_value", uninitialized)
                        setLazyField(current, "initializer", v)
                    }
                    is AtomicReference<*> -> current.set(null)
                    is MutableMap<*, *> -> if (v === current && initiallyEmpty(f)) current.clear()
                    is MutableCollection<*> -> if (initiallyEmpty(f)) current.clear()
                    is com.jalterio.internal.SampleBuffer -> current.queue.clear()
                }
            }
        }

        private val emptyAtStart = HashMap<Field, Boolean>()
        /**
         * Emptiness is recorded the first time a field is asked about, which happens during the
         * first reset, and the cached answer is used after that.
         */
        private fun initiallyEmpty(f: Field): Boolean = emptyAtStart.getOrPut(f) {
            when (val v = f.get(null)) { is Map<*, *> -> v.isEmpty(); is Collection<*> -> v.isEmpty(); else -> false }
        }

        private fun lazyField(lazy: Any, name: String): Any? =
            lazy.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(lazy)

        private fun setLazyField(lazy: Any, name: String, value: Any?) =
            lazy.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(lazy, value)
    }
}
