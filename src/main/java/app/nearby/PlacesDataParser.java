package app.nearby;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a nearby-places JSON answer ({"results": [{"name", "vicinity", "geometry": {"location":
 * {"lat", "lng"}}}]}) into one map a place, with the keys that NearbyPlacesTask reads.
 */
public class PlacesDataParser {

    public List<HashMap<String, String>> parse(String json) throws JSONException {
        JSONArray results = new JSONObject(json).getJSONArray("results");
        List<HashMap<String, String>> places = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            JSONObject place = results.getJSONObject(i);
            JSONObject location = place.getJSONObject("geometry").getJSONObject("location");
            HashMap<String, String> row = new HashMap<>();
            row.put("place_name", place.optString("name", "-NA-"));
            row.put("vicinity", place.optString("vicinity", "-NA-"));
            row.put("lat", location.getString("lat"));
            row.put("lng", location.getString("lng"));
            places.add(row);
        }
        return places;
    }
}
