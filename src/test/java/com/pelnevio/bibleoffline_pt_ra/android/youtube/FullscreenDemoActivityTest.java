/*
 * Starts FullscreenDemoActivity with a video id in EXTRALINK and a title in EXTRATITLE. The
 * activity must show the title as its window title and keep the id in videoId. Its first fragment
 * must be a YouTubePlayerFragment, and it must not have finished itself.
 */
package com.pelnevio.bibleoffline_pt_ra.android.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.youtube.player.YouTubePlayerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The video step of a plan (VideoPlanoActivity.openVideo) opens the player with the video and its title. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenDemoActivityTest {

    @Test
    public void opensThePlayerWithTheVideoAndTitleItIsGiven() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullscreenDemoActivity.class);
        intent.putExtra("EXTRALINK", "abc123");
        intent.putExtra("EXTRATITLE", "Dia 1");
        FullscreenDemoActivity activity = Robolectric.buildActivity(FullscreenDemoActivity.class, intent).setup().get();
        // Idling commits fragment work posted during setup before the fragment list is read.
        ShadowLooper.idleMainLooper();

        assertEquals("Dia 1", activity.getTitle().toString());
        assertEquals("abc123", activity.videoId);
        assertTrue(activity.getFragmentManager().getFragments().get(0) instanceof YouTubePlayerFragment);
        assertTrue(!activity.isFinishing());
    }
}
