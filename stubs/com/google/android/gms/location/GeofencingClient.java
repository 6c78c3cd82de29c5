// Stand-in for the Google Play services client library, which only talks to the Play services app
// on a phone (absent on a host). It keeps only the members this project calls and hands the work on
// to the Android framework.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the registered geofences; nothing watches them. A host reads them back with
 * {@link #getRegisteredGeofences()} and reports a transition by
 * sending that PendingIntent with the {@link GeofencingEvent} extras filled in.
 */
public final class GeofencingClient {
    /** Play services' per-app limit; past it the task fails with this status code. */
    private static final int MAX_GEOFENCES = 100;
    private static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;

    final Context context;
    private final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private final Map<String, PendingIntent> intents = new LinkedHashMap<>();

    GeofencingClient(Context context) {
        this.context = context;
    }

    /** Adds (or replaces, by request id) the request's geofences. */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        synchronized (this) {
            int count = geofences.size();
            for (Geofence g : request.getGeofences()) if (!geofences.containsKey(g.getRequestId())) count++;
            if (count > MAX_GEOFENCES) {
                source.setException(new Exception(GEOFENCE_TOO_MANY_GEOFENCES + ": GEOFENCE_TOO_MANY_GEOFENCES"));
                return source.getTask();
            }
            for (Geofence g : request.getGeofences()) {
                geofences.put(g.getRequestId(), g);
                intents.put(g.getRequestId(), pendingIntent);
            }
        }
        source.setResult(null);
        return source.getTask();
    }

    /** Removes every geofence registered with this PendingIntent. */
    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (this) {
            Iterator<Map.Entry<String, PendingIntent>> it = intents.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, PendingIntent> e = it.next();
                if (e.getValue().equals(pendingIntent)) {
                    geofences.remove(e.getKey());
                    it.remove();
                }
            }
        }
        return done();
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (this) {
            for (String id : requestIds) {
                geofences.remove(id);
                intents.remove(id);
            }
        }
        return done();
    }

    /** Stand-in only: the geofences now registered, oldest first. */
    public synchronized List<Geofence> getRegisteredGeofences() {
        return new ArrayList<>(geofences.values());
    }

    private static Task<Void> done() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
