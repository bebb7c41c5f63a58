/*
 * Robolectric tests of the push message service. They call onMessageReceived and onNewToken
 * directly and inspect the shadow notification manager. Each message is built from a Bundle with a
 * topic sender, a notification title and body, and extra key-value data pairs. The tests cover the
 * extras passed to the screen a tap opens, which verse a second message leaves, the main screen
 * chosen from the stored menu style, and a book sent without a chapter. They also check the topics
 * set again after a new token.
 */
package com.pelnevio.bibleoffline_pt_ra.android.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Set;

/** A push posts one notification on "verseday" that opens the main screen with its extras; a new token re-applies the topics. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * JUnit creates a new test object for each method, so each test gets its own service instance.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

    /**
     * data holds alternating keys and values, so its length must be even.
     */
    private static RemoteMessage message(String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/verseday");
        bundle.putString("gcm.notification.title", "Versículo do dia");
        bundle.putString("gcm.notification.body", "No princípio");
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        return new RemoteMessage(bundle);
    }

    private NotificationManager notifications() {
        return (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void messagePostsANotificationOpeningTheMainScreenAtItsVerse() {
        service.onMessageReceived(message("livrow", "43N", "capw", "3", "verw", "16", "classw", "verseday"));

        // Takes the first posted notification and reads back its content intent to check where a
        // tap leads.
        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("verseday", posted.getChannelId());
        assertEquals("Versículo do dia", shadowOf(posted).getContentTitle().toString());
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(YourAppMainActivityDrawer.class.getName(), open.getComponent().getClassName());
        assertEquals("43N", open.getStringExtra("livrow"));
        assertEquals("3", open.getStringExtra("capw"));
        assertEquals("16", open.getStringExtra("verw"));
        assertEquals("verseday", open.getStringExtra("classw"));
    }

    @Test
    public void aSecondMessageOpensItsOwnVerse() {
        service.onMessageReceived(message("livrow", "43N", "capw", "3", "verw", "16"));
        service.onMessageReceived(message("livrow", "01O", "capw", "1", "verw", "1"));

        // After both messages, the entry read first carries the second message's verse, 01O
        // chapter 1.
        Intent open = shadowOf(shadowOf(notifications()).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("01O", open.getStringExtra("livrow"));
        assertEquals("1", open.getStringExtra("capw"));
    }

    @Test
    public void bottomMenuUserGetsThePlainMainScreenAndABookWithoutChapterPostsNothing() {
        // escolheumenu 2 marks the bottom-menu style, and with it a tap opens YourAppMainActivity
        // instead of the drawer screen.
        service.getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putInt("escolheumenu", 2).commit();
        service.onMessageReceived(message("titlew", "Notícia"));
        Intent open = shadowOf(shadowOf(notifications()).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(YourAppMainActivity.class.getName(), open.getComponent().getClassName());

        // Clearing the posted notifications lets the next check see only what the following
        // message posts.
        notifications().cancelAll();
        // A book given without capw posts no notification.
        service.onMessageReceived(message("livrow", "43N"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void newTokenReappliesTheStoredPushTopics() throws Exception {
        // pushdayF is stored as 0 before the token arrives, and after onNewToken the daily-verse
        // topic is absent from the subscribed set.
        service.getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putInt("pushdayF", 0).commit();

        service.onNewToken("token-1");

        // The topics set is private, so reflection reads it. Either language prefix is accepted
        // for the plan topic.
        Field field = FirebaseMessaging.class.getDeclaredField("topics");
        field.setAccessible(true);
        Set<String> topics = (Set<String>) field.get(FirebaseMessaging.getInstance());
        assertTrue(topics.contains("PTplano") || topics.contains("ENplano"));
        assertFalse(topics.contains("verseday"));
    }
}
