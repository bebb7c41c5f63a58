package com.pelnevio.bibleoffline_pt_ra.bibleoffline;

import android.content.Context;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test setup: the Realtime Database data that the app gets from its servers (Talmidim days, the
 * quiz under jogos/, inbox messages) comes from the asset firebase-seed.json, one tree per
 * database URL, written into the in-memory database stand-in.
 */
public final class FirebaseSeed {
    private FirebaseSeed() {}

    public static void seedFromAsset(Context context) throws Exception {
        try (InputStream in = context.getAssets().open("firebase-seed.json")) {
            JSONObject all = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Iterator<String> urls = all.keys(); urls.hasNext(); ) {
                String url = urls.next();
                FirebaseDatabase.getInstance(url).getReference().setValue(plain(all.get(url)));
            }
        }
    }

    private static Object plain(Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String k = keys.next();
                map.put(k, plain(o.get(k)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray a = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) list.add(plain(a.get(i)));
            return list;
        }
        if (json instanceof Integer) return ((Integer) json).longValue();
        return json == JSONObject.NULL ? null : json;
    }
}
