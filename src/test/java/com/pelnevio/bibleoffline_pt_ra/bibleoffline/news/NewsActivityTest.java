/*
 * Opens the news screen and checks that its first page shows the "Novidades" title with the left
 * arrow hidden, that the right arrow moves the pager to page 1, and that the close button finishes
 * the activity.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    @Test
    public void theArrowTurnsToTheLastPageAndCloseEnds() {
        // Picasso's provider is registered before the screen that loads images is built.
        Robolectric.setupContentProvider(PicassoProvider.class);
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.container);
        // The first page view is kept and used after the turn, so its close button is still the
        // one clicked.
        View first = pager.getChildAt(0);
        assertEquals("Novidades", ((TextView) first.findViewById(R.id.newsTitulo)).getText().toString());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.leftGo).getVisibility());
        first.findViewById(R.id.rightGo).performClick();
        // Runs queued work so the page turn completes before the current item is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        first.findViewById(R.id.closeButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
