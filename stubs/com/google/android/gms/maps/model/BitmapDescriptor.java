// Stand-in for Google Maps' BitmapDescriptor: names the marker image; nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final Object source;

    BitmapDescriptor(Object source) {
        this.source = source;
    }
}
