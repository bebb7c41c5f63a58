/*
 * Posts a notification for the apostolic reading plans when the broadcast arrives, but only if
 * plan notifications are switched on in the Options preferences. The intent supplies the
 * notification id and the plan title. Tapping the notification opens whichever main activity
 * matches the saved menu style, carrying an extra that names the apostolic plan screen.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.planos;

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

public class Notification_APOPlano_Receiver extends  BroadcastReceiver {

    private SharedPreferences preferences;

    public Notification_APOPlano_Receiver() {

    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        BackupManager bm = new BackupManager(context);
        preferences = context.getSharedPreferences("Options", 0);

        boolean mostrar = false;
        // pushplanoF must hold exactly 1. A missing key reads as 0, and then nothing is posted.
        if (preferences.getInt("pushplanoF", 0)==1) mostrar=true;

        if (mostrar) {
            // notId serves as both the PendingIntent request code and the notification id,
            // defaulting to 100. Broadcasts with the same id replace each other's notification,
            // while different ids produce separate notifications.
            int notId = intent.getIntExtra("notId", 100);
            // A missing titPlano extra leaves plnTit null when it is formatted into the subtitle.
            String plnTit = intent.getStringExtra("titPlano");

            String nottit = context.getString(R.string.options_section_plans);
            String notsub = String.format(context.getString(R.string.notplano_subtitle), plnTit);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent specificIntent;
            Integer menuversao = preferences.getInt("escolheumenu", 1);

            //special intent for the notification
            if (menuversao == 1) {
                // Menu style 1, which is also the default when the key is unset, opens the
                // drawer-based main activity. Any other value opens the plain one.
                specificIntent = new Intent(context, YourAppMainActivityDrawer.class);
            } else {
                specificIntent = new Intent(context, YourAppMainActivity.class);
            }

            specificIntent.putExtra("classw",  "newplanoapo");
            // CLEAR_TOP finishes any activities above an existing instance of the target, so the
            // app does not stack another copy on top of them.
            specificIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // FLAG_UPDATE_CURRENT refreshes the extras of a pending intent already held for this
            // request code. FLAG_IMMUTABLE is required when targeting Android 12 or later.
            PendingIntent contentIntent = PendingIntent.getActivity(context, notId, specificIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The notification is posted to the channel id "plano", which must exist from Android 8 on.
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                // Creating a channel that already exists with the same values changes nothing, so
                // this may run on every broadcast.
                mNotificationManager.createNotificationChannel(new android.app.NotificationChannel("plano",
                        context.getString(R.string.options_section_plans), NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "plano");

            mBuilder.setContentIntent(contentIntent);
            // Auto-cancel removes the notification once it is tapped.
            mBuilder.setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentTitle(nottit)
                    .setContentText(notsub)
                    .setAutoCancel(true)
                    .setSound(sound);

            mBuilder.setColor(Color.parseColor("#A31D12"));

            mNotificationManager.notify(notId, mBuilder.build());

        }

    }
}
