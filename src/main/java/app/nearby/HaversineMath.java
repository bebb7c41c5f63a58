/*
 * Haversine helpers used by GeoDistance: one computes the haversine of an angle, one combines
 * latitude and longitude differences, and one inverts the result.
 */
package app.nearby;

public class HaversineMath {

    static double archaversine(double value) {
        // Inverse of haversine: a value of 1 gives 2·asin(1) = π, which is the angle between
        // antipodal points.
        return 2 * Math.asin(Math.sqrt(value));
    }

    static double haversine(double aAngle) {
        // hav(θ) = sin²(θ/2); for θ = π this gives 1.
        double sin = Math.sin(aAngle * 0.5);
        return sin * sin;
    }

    static double centralAngle(double latA, double latB, double deltaOfLon) {
        return haversine(latA - latB)
                + haversine(deltaOfLon) * Math.cos(latA) * Math.cos(latB);
    }

}
