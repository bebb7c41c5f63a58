// Stand-in for GeoFire: the keys within a radius (km) of a centre, followed through the in-memory database.
package com.firebase.geofire;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeoQuery {
    private final GeoFire geoFire;
    private GeoLocation center;
    private double radiusKm;
    private final List<GeoQueryEventListener> listeners = new ArrayList<>();
    private Map<String, GeoLocation> inside = new LinkedHashMap<>();
    private Map<String, GeoLocation> all = new LinkedHashMap<>();
    private boolean ready;
    /**
     * Reads every child under the reference and filters by distance here, while GeoFire queries
     * only geohash ranges around the centre.
     */
    private final ValueEventListener watcher = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            all = new LinkedHashMap<>();
            for (DataSnapshot child : snapshot.getChildren()) {
                Double lat = child.child("l/0").exists() ? child.child("l/0").getValue(Double.class) : null;
                Double lng = child.child("l/1").exists() ? child.child("l/1").getValue(Double.class) : null;
                if (lat != null && lng != null) all.put(child.getKey(), new GeoLocation(lat, lng));
            }
            update();
        }

        @Override
        public void onCancelled(DatabaseError error) {
            for (GeoQueryEventListener l : new ArrayList<>(listeners)) l.onGeoQueryError(error);
        }
    };

    GeoQuery(GeoFire geoFire, GeoLocation center, double radiusKm) {
        this.geoFire = geoFire;
        this.center = center;
        this.radiusKm = radiusKm;
    }

    private void update() {
        Map<String, GeoLocation> now = new LinkedHashMap<>();
        for (Map.Entry<String, GeoLocation> e : all.entrySet()) {
            if (distanceKm(center, e.getValue()) <= radiusKm) now.put(e.getKey(), e.getValue());
        }
        // Callbacks run synchronously inside update, while GeoFire's Android event raiser posts
        // them to the main thread.
        for (GeoQueryEventListener l : new ArrayList<>(listeners)) {
            for (String key : inside.keySet()) if (!now.containsKey(key)) l.onKeyExited(key);
            for (Map.Entry<String, GeoLocation> e : now.entrySet()) {
                GeoLocation before = inside.get(e.getKey());
                if (before == null) l.onKeyEntered(e.getKey(), e.getValue());
                else if (!before.equals(e.getValue())) l.onKeyMoved(e.getKey(), e.getValue());
            }
        }
        inside = now;
        // Ready fires once until removeAllListeners, while GeoFire fires onGeoQueryReady again
        // after setCenter or setRadius.
        if (!ready) {
            ready = true;
            for (GeoQueryEventListener l : new ArrayList<>(listeners)) l.onGeoQueryReady();
        }
    }

    static double distanceKm(GeoLocation a, GeoLocation b) {
        double dLat = Math.toRadians(b.latitude - a.latitude), dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    public synchronized void addGeoQueryEventListener(GeoQueryEventListener listener) {
        // A duplicate listener is kept and hears each event twice, while GeoFire throws
        // IllegalArgumentException instead.
        listeners.add(listener);
        if (listeners.size() == 1) {
            geoFire.getDatabaseReference().addValueEventListener(watcher);
        } else if (ready) {
            for (Map.Entry<String, GeoLocation> e : inside.entrySet()) listener.onKeyEntered(e.getKey(), e.getValue());
            listener.onGeoQueryReady();
        }
    }

    public synchronized void removeGeoQueryEventListener(GeoQueryEventListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) removeAllListeners();
    }

    public synchronized void removeAllListeners() {
        listeners.clear();
        geoFire.getDatabaseReference().removeEventListener(watcher);
        inside = new LinkedHashMap<>();
        ready = false;
    }

    public GeoLocation getCenter() { return center; }
    public double getRadius() { return radiusKm; }

    public synchronized void setLocation(GeoLocation center, double radiusKm) {
        this.center = center;
        this.radiusKm = radiusKm;
        if (!listeners.isEmpty()) update();
    }

    public void setCenter(GeoLocation center) { setLocation(center, radiusKm); }
    public void setRadius(double radiusKm) { setLocation(center, radiusKm); }
}
