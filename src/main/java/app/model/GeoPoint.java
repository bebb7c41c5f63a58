/*
 * Holds a latitude, a longitude and a key string; both coordinates stay 0.0 until set.
 */
package app.model;

public class GeoPoint {

    public double lat;
    public double lon;
    public String key;

    public GeoPoint() {
    }

}
