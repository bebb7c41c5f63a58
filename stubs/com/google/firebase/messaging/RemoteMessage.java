// Stand-in for Firebase Cloud Messaging: a received push, read from its wire Bundle ("gcm.notification.*" keys and data pairs).
package com.google.firebase.messaging;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String NOTIFICATION = "gcm.notification.";
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) { this.bundle = bundle; }

    public String getFrom() { return bundle.getString("from"); }

    /** The data pairs: every key that is not one of the message's own. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from") || key.equals("message_type") || key.equals("collapse_key")) continue;
            Object v = bundle.get(key);
            if (v instanceof String) data.put(key, (String) v);
        }
        return data;
    }

    /**
     * Any "gcm.notification." key yields a Notification here, and only keys with that prefix are
     * read, while Firebase's RemoteMessage also reads the "gcm.n." form of these keys.
     */
    public Notification getNotification() {
        for (String key : bundle.keySet()) if (key.startsWith(NOTIFICATION)) return new Notification(bundle);
        return null;
    }

    public static class Notification {
        private final Bundle bundle;

        Notification(Bundle bundle) { this.bundle = bundle; }

        public String getTitle() { return bundle.getString(NOTIFICATION + "title"); }
        public String getBody() { return bundle.getString(NOTIFICATION + "body"); }
        public String getTitleLocalizationKey() { return bundle.getString(NOTIFICATION + "title_loc_key"); }
        public String[] getTitleLocalizationArgs() { return args(NOTIFICATION + "title_loc_args"); }
        public String getBodyLocalizationKey() { return bundle.getString(NOTIFICATION + "body_loc_key"); }
        public String[] getBodyLocalizationArgs() { return args(NOTIFICATION + "body_loc_args"); }

        private String[] args(String key) {
            String json = bundle.getString(key);
            if (json == null) return null;
            try {
                JSONArray array = new JSONArray(json);
                String[] out = new String[array.length()];
                for (int i = 0; i < out.length; i++) out[i] = array.optString(i);
                return out;
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
