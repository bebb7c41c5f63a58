/*
 * Turns incoming Firebase Cloud Messaging messages into a local notification that opens one of two
 * main activities. When the registration token is refreshed, it reapplies the stored push
 * preferences and passes the token to the Facebook AppEventsLogger. onMessageReceived hands the
 * message and its data map to sendNotification and swallows any exception, so a message without a
 * notification part posts nothing. Both paths read the private "Options" SharedPreferences file.
 * Every notification uses ID 0, so each new one replaces the one before.
 */
package com.pelnevio.bibleoffline_pt_ra.android.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	
	/**
	 * Reassigned on every sendNotification and scheduleNotifications call rather than cached once.
	 */
	private SharedPreferences prefs;
	/**
	 * Loaded from "pushday" and "pushdayF" in scheduleNotifications just before being forwarded to
	 * ThemeHelper.applyPushSettings.
	 */
	int pushDay = 0;
	int pushDayF = 0;
	
	/**
	 * Resolves a string resource by name in the app's own package; getIdentifier yields 0 for an
	 * unknown name and getString(0) then throws, which the caller's try block absorbs.
	 */
	private String getResourceString(String string) {
		Context ctx = MyFirebaseMessagingService.this;
		String packageName = ctx.getPackageName();
		return getString(this.getResources().getIdentifier(string, "string", packageName));
	}
	
	private void sendNotification(RemoteMessage remoteMessage, Map payLoad ) {
		
			final android.app.backup.BackupManager bkManager = new android.app.backup.BackupManager(this);
			prefs = this.getSharedPreferences("Options", Context.MODE_PRIVATE);
			Integer escolheumenu=prefs.getInt("escolheumenu",1);
			Intent intent;
			// "escolheumenu" defaults to 1, so the drawer activity is opened unless another value
			// was stored.
			if (escolheumenu==1){
			intent = new Intent(this, YourAppMainActivityDrawer.class);
		} else {
			intent = new Intent(this, YourAppMainActivity.class);
		}
		String titleW=remoteMessage.getNotification().getTitle();
		String bodyW=remoteMessage.getNotification().getBody();
		// When getTitleLocalizationKey() names a resource, the title becomes that format string filled from the first
		// two entries of getTitleLocalizationArgs(), so it needs at least two entries. Any failure here keeps the title
		// from getTitle() and the body from getBody().
		try {
			if (remoteMessage.getNotification().getTitleLocalizationKey() !=  null && !remoteMessage.getNotification().getTitleLocalizationKey().isEmpty()){
			String[] parms=remoteMessage.getNotification().getTitleLocalizationArgs();
			titleW=String.format(getResourceString(remoteMessage.getNotification().getTitleLocalizationKey()), parms[0], parms[1]);
			}
			if (remoteMessage.getNotification().getBodyLocalizationKey() !=  null && !remoteMessage.getNotification().getBodyLocalizationKey().isEmpty()){
				bodyW=getResourceString(remoteMessage.getNotification().getBodyLocalizationKey());
			}
		} catch (Exception e) {
			}
		// CLEAR_TOP brings an existing instance of the target activity forward instead of stacking
		// a new copy above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Data entries become intent extras only when present and non-empty, so the opened
		// activity sees no key for blank values.
		if (payLoad.get("classw")!=null && !payLoad.get("classw").toString().isEmpty()) {
			intent.putExtra("classw", payLoad.get("classw").toString());
		}
		if (payLoad.get("urlw")!=null && !payLoad.get("urlw").toString().isEmpty()) {
			intent.putExtra("urlw", payLoad.get("urlw").toString());
		}
		if (payLoad.get("titlew")!=null && !payLoad.get("titlew").toString().isEmpty()) {
			intent.putExtra("titlew", payLoad.get("titlew").toString());
		}
		// A non-empty "livrow" requires "capw" and "verw" too; if either is missing, toString
		// throws and onMessageReceived drops the whole notification.
		if (payLoad.get("livrow") != null && !payLoad.get("livrow").toString().isEmpty()) {
			intent.putExtra("livrow", payLoad.get("livrow").toString());
			intent.putExtra("capw", payLoad.get("capw").toString());
			intent.putExtra("verw", payLoad.get("verw").toString());
		}

		// Request code 0 with FLAG_UPDATE_CURRENT means a newer notification's extras overwrite
		// those of an earlier pending intent, and FLAG_ONE_SHOT lets it fire only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		// Posts on the "verseday" channel, which must already exist on API 26+ for the
		// notification to show.
		NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(this, "verseday")
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(titleW)
			.setContentText(bodyW)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
			.setColor(Color.parseColor("#A31D12"))
            .setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
		
		}
	
	private void scheduleNotifications(String string) {
		final android.app.backup.BackupManager bkManager = new android.app.backup.BackupManager(this);
		prefs = this.getSharedPreferences("Options", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// Integer flags default to 1 and "compra_apostolica" to false when never stored.
		pushDay = prefs.getInt("pushday", 1);
		pushDayF = prefs.getInt("pushdayF", 1);
		int pushPlanoF = prefs.getInt("pushplanoF", 1);
		int pushDataF  = prefs.getInt("pushdataF", 1);
		int pushDomingoF  = prefs.getInt("pushdomingoF", 1);
		int pushNewsF  = prefs.getInt("pushnewsF", 1);
		Boolean pushVersoF  = prefs.getBoolean("compra_apostolica", false);

		// Any default language containing "pt" keeps "pt"; every other one, e.g. "es", becomes
		// "en".
		String langNot="pt";
		try {
			if (Locale.getDefault().getLanguage() != null) {
				if (!Locale.getDefault().getLanguage().contains(langNot)) {
					langNot = "en";
				}
			}
		} catch (Exception e) {

		}
		ThemeHelper.applyPushSettings(this, langNot, pushVersoF, pushDomingoF, pushDataF, pushPlanoF, pushNewsF, pushDay, pushDayF);

	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
		
		try {  
		           
			sendNotification(remoteMessage, remoteMessage.getData());	
			
        } catch (Exception e) {   }  
		
	}
    private static final String TAG = "MyFirebaseMsgService";

	// Receives a refreshed registration token
	@Override
	public void onNewToken(String token) {
		String refreshedToken = token;
		Log.d(TAG, "Refreshed token: " + refreshedToken);
		// Push settings are reapplied before the token is passed to AppEventsLogger.setPushNotificationsRegistrationId. A failure in that call
		// is only logged.
		scheduleNotifications(token);
		try {
			synchronized(this) {
				AppEventsLogger.setPushNotificationsRegistrationId(refreshedToken);
			}
		} catch (Exception e) {
			Log.e("test", "Failed to complete token refresh", e);
		}
	}
}
