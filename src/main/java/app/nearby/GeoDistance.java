/*
 * Computes the great-circle distance between two map coordinates. Degrees are converted to
 * radians, HaversineMath turns them into a central angle, and that angle is scaled by the mean
 * Earth radius to give meters.
 */
package app.nearby;

import com.google.android.gms.maps.model.LatLng;

public class GeoDistance {

    /**
     * Returns the central angle in radians between the two points, computed on a sphere.
     */
    static double centralAngle(LatLng aLatLng, LatLng bLatLng) {
        double pointALatRad = Math.toRadians(aLatLng.latitude);
        double pointALonRad = Math.toRadians(aLatLng.longitude);
        double pointBLatRad = Math.toRadians(bLatLng.latitude);
        double pointBLonRad = Math.toRadians(bLatLng.longitude);
        return angleBetween(pointALatRad, pointALonRad, pointBLatRad,
                pointBLonRad);
    }

    public static double distanceMeters(LatLng aLatLng, LatLng bLatLng) {
        // mean Earth radius in meters
        int averageOfSemiAxis = 6371009;
        // For example, two points one degree of latitude apart on the same meridian give an angle
        // of about 0.0174533 rad, and 0.0174533 × 6371009 ≈ 111,195 meters.
        return centralAngle(aLatLng, bLatLng) * averageOfSemiAxis;
    }

    private static double angleBetween(double latA, double lonA, double latB,
                                       double lonB) {
        // HaversineMath.centralAngle returns the haversine of the angle, and archaversine turns
        // that value into the angle in radians. Only the longitude difference matters, so its sign
        // does not change the result.
        return HaversineMath.archaversine(HaversineMath.centralAngle(latA,
                latB, lonA - lonB));
    }

}
