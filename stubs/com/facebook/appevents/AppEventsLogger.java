// Stand-in for the Facebook SDK's AppEventsLogger: a plain logger that sends nothing anywhere.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Writes events only to logcat and ignores the context and push payload, while the SDK queues
 * events and uploads them to Facebook.
 */
public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    private static String pushNotificationsRegistrationId;

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void setPushNotificationsRegistrationId(String registrationId) {
        pushNotificationsRegistrationId = registrationId;
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.d(TAG, "event " + eventName + " " + parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.d(TAG, "purchase " + purchaseAmount + " " + currency);
    }

    public void logPushNotificationOpen(Bundle payload, String action) {
        Log.d(TAG, "push opened " + action);
    }
}
