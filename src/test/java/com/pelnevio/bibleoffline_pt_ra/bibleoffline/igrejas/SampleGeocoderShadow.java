/*
 * Replaces Geocoder's name lookup in tests with a fixed table of two sample addresses and their
 * coordinates.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.igrejas;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Test shadow: Geocoder answers two sample addresses by name (Robolectric's own answers only the listener form). */
@Implements(Geocoder.class)
public class SampleGeocoderShadow {
    static final String SE = "Praça da Sé, São Paulo";
    static final String RIO = "Praça XV, Rio de Janeiro";

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> result = new ArrayList<>();
        if (SE.equals(locationName)) result.add(address(-23.5503, -46.6340));
        if (RIO.equals(locationName)) result.add(address(-22.9035, -43.1740));
        return result;
    }

    private static Address address(double lat, double lon) {
        Address a = new Address(Locale.getDefault());
        a.setLatitude(lat);
        a.setLongitude(lon);
        return a;
    }
}
