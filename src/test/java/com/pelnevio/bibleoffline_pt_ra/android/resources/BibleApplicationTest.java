/*
 * Asserts that every notification channel the app posts to ("verseday", "audio", "plano") already
 * exists once the application is created. Each id is also the failure message, so a missing
 * channel is named.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BibleApplicationTest {

    @Test
    public void channelsThatTheAppPostsToExistFromTheStart() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (String id : new String[]{"verseday", "audio", "plano"}) {
            assertNotNull(id, manager.getNotificationChannel(id));
        }
    }
}
