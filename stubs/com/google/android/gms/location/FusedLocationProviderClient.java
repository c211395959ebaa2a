// Stand-in for the Play services class of this name, written for this project (no Play services on
// this machine). Hands on to Android's LocationManager: last location = newest last known fix of
// the enabled providers; each fix from their listeners goes out as a LocationResult until
// maxUpdates. A SecurityException fails the Task instead of being thrown.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager manager;
    private final Map<LocationCallback, List<LocationListener>> registrations = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        try {
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (newest == null || l.getTime() > newest.getTime())) {
                    newest = l;
                }
            }
            return Tasks.forResult(newest);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    // Replaces an earlier request for this callback. Passive only repeats the others' fixes.
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback,
                                             Looper looper) {
        removeLocationUpdates(callback);
        List<String> providers = new ArrayList<>(manager.getProviders(true));
        if (providers.size() > 1) {
            providers.remove(LocationManager.PASSIVE_PROVIDER);
        }
        List<LocationListener> listeners = new ArrayList<>();
        int[] left = {request.getMaxUpdates()};
        synchronized (registrations) {
            registrations.put(callback, listeners);
        }
        try {
            for (String provider : providers) {
                LocationListener listener = l -> deliver(callback, listeners, left, l);
                listeners.add(listener);
                manager.requestLocationUpdates(provider, request.getIntervalMillis(), 0f, listener,
                        looper);
            }
        } catch (SecurityException e) {
            removeLocationUpdates(callback);
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        List<LocationListener> listeners;
        synchronized (registrations) {
            listeners = registrations.remove(callback);
        }
        if (listeners != null) {
            for (LocationListener listener : listeners) {
                manager.removeUpdates(listener);
            }
        }
        return Tasks.forResult(null);
    }

    // Runs on the request's looper; fixes still queued after removal are dropped.
    private void deliver(LocationCallback callback, List<LocationListener> listeners, int[] left,
                         Location location) {
        boolean last;
        synchronized (registrations) {
            if (registrations.get(callback) != listeners) {
                return;
            }
            last = --left[0] <= 0;
        }
        if (last) {
            removeLocationUpdates(callback);
        }
        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
    }
}
