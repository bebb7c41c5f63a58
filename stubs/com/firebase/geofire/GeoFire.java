// Stand-in for GeoFire over the in-memory Realtime Database: keys are stored as <key>/{g: geohash, l: [lat, lng]}.
package com.firebase.geofire;

import com.google.firebase.database.DatabaseReference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GeoFire {
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    private final DatabaseReference ref;

    public GeoFire(DatabaseReference databaseReference) { this.ref = databaseReference; }

    public DatabaseReference getDatabaseReference() { return ref; }

    public void setLocation(String key, GeoLocation location) {
        Map<String, Object> value = new HashMap<>();
        value.put("g", geoHash(location, 10));
        value.put("l", Arrays.asList(location.latitude, location.longitude));
        // No priority is written, while GeoFire also sets the geohash as the node's priority.
        ref.child(key).setValue(value);
    }

    public void removeLocation(String key) { ref.child(key).removeValue(); }

    public GeoQuery queryAtLocation(GeoLocation center, double radiusKm) { return new GeoQuery(this, center, radiusKm); }

    static String geoHash(GeoLocation location, int precision) {
        double[] lat = {-90, 90}, lng = {-180, 180};
        StringBuilder hash = new StringBuilder();
        boolean even = true;
        int bit = 0, ch = 0;
        while (hash.length() < precision) {
            double[] range = even ? lng : lat;
            double value = even ? location.longitude : location.latitude;
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (value >= mid) { ch |= 1; range[0] = mid; } else { range[1] = mid; }
            even = !even;
            if (++bit == 5) { hash.append(BASE32.charAt(ch)); bit = 0; ch = 0; }
        }
        return hash.toString();
    }
}
