/*
 * Robolectric test of the podcast screen. It lays out the list, checks the entry count and the
 * first row's title, then clicks that row's card and reads the started intent to confirm that the
 * show's web address travels in the "url" extra.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.podcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastActivityTest {

    @Test
    public void listsThePodcastAppsAndOpensTheWebPageOfAMissingApp() {
        // Stored before the activity is built, since the screen reads the "Options" preferences
        // while it is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE)
                .edit().putBoolean("compra_noads", true).commit();
        PodcastActivity activity = Robolectric.buildActivity(PodcastActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.podcastList);
        list.measure(0, 0);
        // Under Robolectric the RecyclerView makes no child views until it is measured and laid
        // out, and findViewHolderForAdapterPosition would return null.
        list.layout(0, 0, 480, 800);
        assertEquals(4, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder spotify = list.findViewHolderForAdapterPosition(0);
        assertEquals("Spotify", ((TextView) spotify.itemView.findViewById(R.id.tituloLabel)).getText().toString());
        // Spotify is not installed here, so its web page opens in the app's web screen.
        spotify.itemView.findViewById(R.id.cardProfetizando).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://open.spotify.com/show/1oPpsdhC8TKSyBH9VDD0uM", next.getStringExtra("url"));
    }
}
