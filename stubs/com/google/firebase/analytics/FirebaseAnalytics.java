// Stand-in for Firebase Analytics: keeps the logged events in memory; nothing is sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.StandInScope;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    private final List<String> events = new ArrayList<>();

    private FirebaseAnalytics() {}

    public static FirebaseAnalytics getInstance(Context context) { return StandInScope.get("analytics", FirebaseAnalytics::new); }

    /**
     * Only the event name is kept and the params are dropped, while Firebase Analytics logs the
     * event with its parameters.
     */
    public synchronized void logEvent(String name, Bundle params) { events.add(name); }

    /**
     * Ignored here; Firebase Analytics records the property.
     */
    public void setUserProperty(String name, String value) { }

    public static class Event {
        public static final String SEARCH = "search";
        public static final String SHARE = "share";
        public static final String SELECT_CONTENT = "select_content";
    }

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";
        public static final String SEARCH_TERM = "search_term";
    }
}
