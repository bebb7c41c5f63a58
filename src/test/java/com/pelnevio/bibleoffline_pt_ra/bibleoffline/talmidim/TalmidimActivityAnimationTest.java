/*
 * Checks the Talmidim devotional screen against a small database seeded from an asset. Its pager
 * must have one page per stored day and open on the page for the current day of the year. A
 * fragment asked for a day that is not stored must show an empty title without crashing. The open
 * helper sets the no-ads flag, registers Picasso's provider and seeds the data, all before
 * building the activity.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.talmidim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.FirebaseSeed;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TalmidimActivityAnimationTest {

    private static TalmidimActivityAnimation open() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putBoolean("compra_noads", true).commit();
        // PicassoProvider holds the context that Picasso.get() uses, so it is created before any
        // view asks Picasso for an image.
        Robolectric.setupContentProvider(PicassoProvider.class);
        FirebaseSeed.seedFromAsset(context);
        return Robolectric.buildActivity(TalmidimActivityAnimation.class).setup().get();
    }

    @Test
    public void showsADayOfTheDevotionalFromTheDatabase() throws Exception {
        TalmidimActivityAnimation activity = open();
        // Idles the looper so that loads posted back to the main thread fill the pages before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.tabanim_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // It opens on today's day of the year (the seed has 3 days).
        int day = pager.getCurrentItem() + 1;
        String[] texts = {"Seguir Jesus", "O discípulo aprende", "A luz vence as trevas."};
        String body = null;
        // ViewPager keeps only a few pages around the current one as children, so the loop finds
        // the page by its title instead of indexing by position.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView title = pager.getChildAt(i).findViewById(R.id.tal_titulo);
            if (title.getText().toString().equals("Talmidim 00" + day)) {
                body = ((TextView) pager.getChildAt(i).findViewById(R.id.tal_texto)).getText().toString();
            }
        }
        assertTrue(body, body.startsWith(texts[day - 1]));
    }

    @Test
    public void aDayMissingFromTheDatabaseLeavesThePageEmptyWithoutCrashing() throws Exception {
        TalmidimActivityAnimation activity = open();
        // Day 9 is outside the three seeded days.
        TalmidimFragment fragment = TalmidimFragment.newInstance("talmidim", 9);
        // commitNow attaches the fragment synchronously, so getView() is non-null right after.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((TextView) fragment.getView().findViewById(R.id.tal_titulo)).getText().toString());
    }
}
