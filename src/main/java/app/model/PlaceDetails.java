/*
 * Data holder for one place's name, id, type list, address, locale, phone, website, coordinates
 * and rating. Both constructors only assign fields; no value is checked or derived.
 */
package app.model;

import java.util.List;

public class PlaceDetails {


    public String place_name;

    public String place_id;

    /**
     * The type list is stored by reference, so the caller and this object share the same list.
     */
    public List<Integer> place_types;

    public String place_adress;
    public String place_locale;
    public String place_phone;
    public String place_web;
    public double place_lat;
    public double place_lon;

    public float place_rating;




    public PlaceDetails() {
    }

    /**
     * The rating arrives as the eighth argument, before the coordinates, while the field order
     * puts place_rating last. Callers must follow the argument order shown here, not the field
     * order.
     */
    public PlaceDetails(String place_name, String place_id, List<Integer> place_types, String place_adress,
                        String place_locale, String place_phone, String place_web, float raiting,
                        double place_lat, double place_lon) {
        this.place_name = place_name;
        this.place_id = place_id;
        this.place_types = place_types;
        this.place_adress = place_adress;
        this.place_locale = place_locale;
        this.place_phone = place_phone;
        this.place_web = place_web;
        this.place_lat = place_lat;
        this.place_lon = place_lon;
        this.place_rating = raiting;

    }



}
