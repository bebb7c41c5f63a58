package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.pelnevio.bibleoffline_pt_kja.R;

/**
 * Creates the notification channels that the app posts to ("verseday" pushes, "audio" playback,
 * "plano" reading reminders) before any screen, service or receiver runs: a push or a reminder
 * can arrive while no screen was opened.
 */
public class BibleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        createChannels();
    }

    void createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("verseday",
                getString(R.string.channel_verseday), NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("audio",
                getString(R.string.channel_audio), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel("plano",
                getString(R.string.channel_plano), NotificationManager.IMPORTANCE_DEFAULT));
    }
}
