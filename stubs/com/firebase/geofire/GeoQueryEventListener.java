// Stand-in for GeoFire: hears the keys that enter, leave or move inside a query's circle.
package com.firebase.geofire;

import com.google.firebase.database.DatabaseError;

public interface GeoQueryEventListener {
    void onKeyEntered(String key, GeoLocation location);
    void onKeyExited(String key);
    void onKeyMoved(String key, GeoLocation location);
    void onGeoQueryReady();
    void onGeoQueryError(DatabaseError error);
}
