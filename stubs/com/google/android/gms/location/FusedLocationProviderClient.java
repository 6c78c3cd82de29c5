// Stand-in for the Google Play services client library, which only talks to the Play services app
// on a phone (absent on a host). It keeps only the members this project calls and hands the work on
// to the Android framework.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Fused location, handed on to {@link LocationManager#GPS_PROVIDER} whatever the priority. The
 * framework call throws SecurityException without a location permission, and so does this client.
 */
public final class FusedLocationProviderClient {
    final Context context;
    private final LocationManager locationManager;
    private final Map<LocationCallback, Forwarder> forwarders = new IdentityHashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Registers a framework listener that hands each fix to the callback on the given looper (the
     * calling thread's when null), and removes itself after maxUpdates fixes. Calling it again with
     * the same callback replaces the earlier request.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        Looper target = looper != null ? looper : Looper.myLooper();
        if (target == null) throw new IllegalStateException("No looper given and none on this thread");
        Forwarder forwarder = new Forwarder(callback, request.getMaxUpdates());
        synchronized (forwarders) {
            Forwarder previous = forwarders.remove(callback);
            if (previous != null) locationManager.removeUpdates(previous);
            forwarders.put(callback, forwarder);
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        request.getMinUpdateIntervalMillis(), request.getMinUpdateDistanceMeters(), forwarder, target);
            } catch (RuntimeException e) {
                forwarders.remove(callback);
                throw e;
            }
        }
        return completed(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        synchronized (forwarders) {
            Forwarder forwarder = forwarders.remove(callback);
            if (forwarder != null) locationManager.removeUpdates(forwarder);
        }
        return completed(null);
    }

    /**
     * Completes with the last known fix when it is at most maxUpdateAge old (a maxUpdateAge of 0
     * always waits), otherwise with the next fix, or with null when none comes within duration.
     */
    public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken token) {
        long maxAge = request.getMaxUpdateAgeMillis();
        if (maxAge > 0) {
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null && ageMillis(last) <= maxAge) return completed(last);
        }
        OneFix oneFix = new OneFix();
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, oneFix, Looper.getMainLooper());
        if (request.getDurationMillis() != Long.MAX_VALUE) {
            oneFix.handler.postDelayed(oneFix, request.getDurationMillis());
        }
        return oneFix.source.getTask();
    }

    private static long ageMillis(Location location) {
        long fixNanos = location.getElapsedRealtimeNanos();
        if (fixNanos > 0) return (SystemClock.elapsedRealtimeNanos() - fixNanos) / 1_000_000L;
        return System.currentTimeMillis() - location.getTime();
    }

    private static <T> Task<T> completed(T value) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(value);
        return source.getTask();
    }

    private final class Forwarder implements LocationListener {
        private final LocationCallback callback;
        private int remaining;

        Forwarder(LocationCallback callback, int maxUpdates) {
            this.callback = callback;
            this.remaining = maxUpdates;
        }

        @Override
        public void onLocationChanged(Location location) {
            synchronized (forwarders) {
                if (forwarders.get(callback) != this) return;
                if (--remaining <= 0) {
                    forwarders.remove(callback);
                    locationManager.removeUpdates(this);
                }
            }
            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        }
    }

    /** One fix for getCurrentLocation; runs as the duration timeout too. */
    private final class OneFix implements LocationListener, Runnable {
        final Handler handler = new Handler(Looper.getMainLooper());
        final TaskCompletionSource<Location> source = new TaskCompletionSource<>();

        @Override
        public void onLocationChanged(Location location) {
            finish(location);
        }

        @Override
        public void run() {
            finish(null);
        }

        private void finish(Location location) {
            locationManager.removeUpdates(this);
            handler.removeCallbacks(this);
            source.trySetResult(location);
        }
    }
}
