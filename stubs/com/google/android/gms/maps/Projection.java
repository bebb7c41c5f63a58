// Stand-in for Google Maps' Projection: the region that a 512 x 512 px view would show around the camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private static final int VIEW_PX = 512;
    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    /** The world is 256 px wide at zoom 0 and doubles with each zoom level. */
    public VisibleRegion getVisibleRegion() {
        double span = 360.0 * VIEW_PX / (256.0 * Math.pow(2, camera.zoom));
        double half = Math.min(span, 360.0) / 2;
        LatLng c = camera.target;
        double south = Math.max(-85, c.latitude - half / 2);
        double north = Math.min(85, c.latitude + half / 2);
        LatLng sw = new LatLng(south, c.longitude - half);
        LatLng ne = new LatLng(north, c.longitude + half);
        return new VisibleRegion(new LatLngBounds(sw, ne));
    }
}
