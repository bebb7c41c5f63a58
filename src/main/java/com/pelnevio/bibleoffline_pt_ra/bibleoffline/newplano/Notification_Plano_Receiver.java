/*
 * Posts a reading-plan reminder notification when a broadcast arrives, but only while the plan
 * push option is on. Tapping the notification opens the main screen, drawer or plain variant
 * according to a saved preference, with an extra that routes it to the plans section.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;

public class Notification_Plano_Receiver extends BroadcastReceiver {
    private SharedPreferences prefs;

    @Override
    public void onReceive(Context context, Intent intent) {

        BackupManager backupManager = new BackupManager(context);


        prefs = context.getSharedPreferences("Options", 0);
        Integer pushplanoF = prefs.getInt("pushplanoF",0);

        // Only a stored value of exactly 1 enables the notification; with the default of 0,
        // nothing is posted.
        if (pushplanoF == 1) {


        // notId serves both as the PendingIntent request code and as the notification id. Each id
        // therefore gets its own notification, and a repeated id replaces the earlier one. A
        // missing extra gives 100.
        final int notId = intent.getIntExtra("notId", 100);
        // The plan title extra is inserted into the notplano_subtitle format string.
        final String title = String.format(context.getString(R.string.notplano_subtitle),intent.getStringExtra("titPlano"));

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // "escolheumenu" defaults to 1, which selects the drawer variant of the main activity.
        Integer tema_antigo = prefs.getInt("escolheumenu", 1);

        Intent i = new Intent(context, YourAppMainActivity.class);
        if (tema_antigo==1) {
            i = new Intent(context, YourAppMainActivityDrawer.class);
        }
        i.putExtra("classw","newplano");
        // CLEAR_TOP reuses an existing main activity instance in the task and closes any
        // activities above it.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent, and FLAG_IMMUTABLE
        // keeps the intent from being changed by whoever fires it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,notId,i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final String ALARM_ID = "plano";

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // On Android 8 and later, nothing is shown unless a channel with id "plano" exists; it is
        // created before the first notification.
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, ALARM_ID);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify);
        mBuilder.setContentTitle(context.getString(R.string.options_section_plans));
        mBuilder.setContentText(title);
        mBuilder.setAutoCancel(true);
        mBuilder.setSound(defaultSoundUri);
        mBuilder.setColor(Color.parseColor("#A31D12"));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                && mNotificationManager.getNotificationChannel(ALARM_ID) == null) {
            mNotificationManager.createNotificationChannel(new android.app.NotificationChannel(ALARM_ID,
                    context.getString(R.string.options_section_plans), NotificationManager.IMPORTANCE_DEFAULT));
        }
        mNotificationManager.notify(notId, mBuilder.build());



        }
    }
}
