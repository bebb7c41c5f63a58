// Stand-in for Google Play services' FusedLocationProviderApi: the device's location is unknown until a test
// sets one with setMockLocation, which goes to the listeners of that client (on the main looper).
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class FusedLocationProviderApi {
    private final Map<GoogleApiClient, List<LocationListener>> listeners = new WeakHashMap<>();

    FusedLocationProviderApi() {
    }

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        List<LocationListener> list = listeners.get(client);
        if (list == null) listeners.put(client, list = new ArrayList<>());
        if (!list.contains(listener)) list.add(listener);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        List<LocationListener> list = listeners.get(client);
        if (list != null) list.remove(listener);
    }

    /** The location that the (stand-in) device reports from now on; its listeners hear of it at once. */
    public synchronized void setMockLocation(GoogleApiClient client, final Location location) {
        List<LocationListener> list = listeners.get(client);
        if (list == null) return;
        for (final LocationListener l : new ArrayList<>(list)) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (isRegistered(client, l)) l.onLocationChanged(location);
            });
        }
    }

    private synchronized boolean isRegistered(GoogleApiClient client, LocationListener l) {
        List<LocationListener> list = listeners.get(client);
        return list != null && list.contains(l);
    }
}
