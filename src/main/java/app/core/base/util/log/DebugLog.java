package app.core.base.util.log;

import android.util.Log;

/** The app's debug log: one line at debug level under the tag "DebugLog". */
public final class DebugLog {

    private DebugLog() {
    }

    public static void log(String message) {
        Log.d("DebugLog", String.valueOf(message));
    }
}
