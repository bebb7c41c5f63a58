/*
 * Checks the distance helper against known values. One degree of latitude is about 111,195 m, a
 * point's distance to itself is zero, the order of the points does not matter, and a degree of
 * longitude at 60° is half as long as at the equator.
 */
package app.nearby;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class GeoDistanceTest {

    @Test
    public void oneDegreeOfLatitudeIsAbout111Km() {
        assertEquals(111_195, GeoDistance.distanceMeters(new LatLng(0, 10), new LatLng(1, 10)), 1);
    }

    @Test
    public void distanceIsSymmetricAndZeroForTheSamePoint() {
        LatLng saoPaulo = new LatLng(-23.5505, -46.6333);
        LatLng rio = new LatLng(-22.9068, -43.1729);
        assertEquals(0, GeoDistance.distanceMeters(rio, rio), 1e-6);
        double there = GeoDistance.distanceMeters(saoPaulo, rio);
        assertEquals(there, GeoDistance.distanceMeters(rio, saoPaulo), 1e-6);
        assertEquals(361_000, there, 2_000);
    }

    @Test
    public void longitudeDegreesShrinkTowardsThePoles() {
        double atEquator = GeoDistance.distanceMeters(new LatLng(0, 0), new LatLng(0, 1));
        double at60 = GeoDistance.distanceMeters(new LatLng(60, 0), new LatLng(60, 1));
        // cos 60° is 0.5, so a degree of longitude there spans half the equator's length, within
        // 100 m.
        assertEquals(atEquator / 2, at60, 100);
    }
}
