/*
 * Nearby-places task that downloads a places response off the main thread and then shows the
 * results on a map and in a card list. doInBackground reads the map, url, RecyclerView and Context
 * from its arguments in that fixed order and fetches the body with UrlFetcher. onPostExecute
 * parses the body with PlacesDataParser into one string map per place, then showPlaces adds a
 * marker per place and binds a CardAdapter whose clicks focus the matching marker. Fields set in
 * doInBackground are read later on the main thread, and any exception in either phase is caught
 * and ignored.
 */
package app.nearby;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.CardAdapter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.model.PersonItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NearbyPlacesTask extends AsyncTask<Object, String, String> {

    String result;
    Context context;
    GoogleMap map;
    String url;

    private List<PersonItem> places;
    private RecyclerView recycler;


    /**
     * Parsed places from the last run, one map per place with keys such as lat, lng, place_name
     * and vicinity.
     */
    List<HashMap<String, String>> placesList;


    /**
     * Builds both the marker set and the card list from the same loop, so card position i and
     * marker i refer to the same place.
     */
    private void showPlaces(List<HashMap<String, String>> result) {

        int i;

        // A new list is created on each call, so cards from an earlier run are replaced, not
        // appended to.
        places = new ArrayList<>();

        // The church bitmap is decoded once and reused as the icon for every marker.
        Bitmap churchb = BitmapFactory.decodeResource(context.getResources(), R.drawable.churchimg);


        // Maps each loop index to its marker so the click listener can find the marker for a card
        // position.
        final HashMap<Integer, Marker> markers = new HashMap<>();

        for (i = 0; i < result.size(); i++) {
            Log.d("maps", "Entered into showing locations");

            MarkerOptions markerOptions = new MarkerOptions();

            HashMap<String, String> googlePlace = result.get(i);

            // A missing lat or lng key makes parseDouble throw, which ends the loop early;
            // onPostExecute catches it, and the adapter is then never set.
            double lat = Double.parseDouble(googlePlace.get("lat"));
            double lng = Double.parseDouble(googlePlace.get("lng"));



            String placeName = googlePlace.get("place_name");
            String vicinity = googlePlace.get("vicinity");

            // The place name and vicinity are each passed twice, filling both name/age and
            // igreja/endereco on the card item.
            places.add(new PersonItem(placeName, vicinity, R.drawable.churchimg, placeName, vicinity));

            LatLng latLng = new LatLng(lat, lng);
            markerOptions.position(latLng);
            markerOptions.title(placeName);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(churchb));
            Marker m = map.addMarker(markerOptions);
            m.getId();
            markers.put(i, m);

            // Zooms to level 15 on every iteration without moving the camera; the camera only
            // moves when a card is clicked.
            map.animateCamera(CameraUpdateFactory.zoomTo(15));
        }

        // The listener closes over markers, so it relies on the adapter reporting positions that
        // match the loop indices.
        final CardAdapter adapter = new CardAdapter(places,context, new CardAdapter.CardItemClickListener() {
            @Override
            public void onItemClick(final View view, final int position) {

                // If no marker exists for the position, m is null and the exception is caught and
                // ignored, so the click does nothing.
                try {
                    Marker m = markers.get(position);
                    map.moveCamera(CameraUpdateFactory.newLatLng(m.getPosition()));


                    m.showInfoWindow();

                } catch (Exception e) {
                }
            }
        });

        recycler.setAdapter(adapter);
    }

    /**
     * objects must be GoogleMap, String url, RecyclerView and Context, in that order; a wrong type
     * throws ClassCastException, which is caught here.
     */
    @Override
    protected String doInBackground(Object... objects) {
        // If anything throws, the exception is ignored and result keeps its current value, null on
        // the first run.
        try {
            Log.d("GetNearbyPlacesData", "doInBackground entered");
            map = (GoogleMap) objects[0];

            url = (String) objects[1];
            recycler = (RecyclerView) objects[2];

            context = (Context) objects[3];

            UrlFetcher urlFetcher = new UrlFetcher();

            result = urlFetcher.download(url);

            Log.d("GooglePlacesReadTask", "doInBackground Exit");
        } catch(Exception e) {
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {

        Log.d("maps","onPostExecute Entered");

        try {
            PlacesDataParser parser = new PlacesDataParser();

            // Resetting to null first means a failing parse leaves placesList null, not a list
            // from an earlier run.
            placesList = null;

            // A null or malformed body is handed to the parser as is; any exception it throws
            // skips showPlaces.
            placesList = parser.parse(result);


            showPlaces(placesList);
            Log.d("maps", "onPostExecute Exit");
        }catch(Exception e){

        }
    }

}
