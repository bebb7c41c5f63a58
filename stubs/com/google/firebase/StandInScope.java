// Stand-in helper (not part of Firebase): keeps the Firebase stand-ins' in-memory state for the running Application.
package com.google.firebase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** State of the Firebase stand-ins lives as long as the app's process (its Application object). */
public final class StandInScope {
    private static Object owner;
    private static final Map<String, Object> STATE = new HashMap<>();

    private StandInScope() {}

    /** The running Application, or null before there is one. */
    public static Context app() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static void checkOwner() {
        Object app = app();
        if (app != owner) {
            STATE.clear();
            owner = app;
        }
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T get(String key, Supplier<T> make) {
        checkOwner();
        Object value = STATE.get(key);
        if (value == null) {
            value = make.get();
            STATE.put(key, value);
        }
        return (T) value;
    }

    public static synchronized void put(String key, Object value) {
        checkOwner();
        if (value == null) STATE.remove(key); else STATE.put(key, value);
    }

    /** Runs the block on the main looper, after the caller's current step. */
    public static void post(Runnable block) {
        new Handler(Looper.getMainLooper()).post(block);
    }
}
