/*
 * Checks the themes list screen. Without extras it lists three themes starting with "Amor", and
 * tapping a theme's card starts TemasInsideActivity with the theme word in "palavra" and its
 * references in "verses". With the "mulheres" extra it lists two themes starting with "Eva". The
 * open helper sets the no-ads flag, builds the activity and lays out the list so that rows exist
 * for reading and clicking.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.temas;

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
public class TemasMainActivityTest {

    private RecyclerView open(Intent intent) {
        RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE)
                .edit().putBoolean("compra_noads", true).commit();
        TemasMainActivity activity = Robolectric.buildActivity(TemasMainActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.temasList);
        // A measure and layout pass is needed before findViewHolderForAdapterPosition can return
        // the rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void aThemeOpensWithItsVerseReferences() {
        RecyclerView list = open(new Intent(RuntimeEnvironment.getApplication(), TemasMainActivity.class));
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Amor", title(list, 0));
        // Position 2 is the "Luz" theme, and the click goes to its card_view.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.card_view).performClick();
        Intent inside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.temas.TemasInsideActivity", inside.getComponent().getClassName());
        assertEquals("Luz", inside.getStringExtra("palavra"));
        // The references are passed as stored, '@'-separated, in the "book_chapter_verses" form
        // that TemasInsideActivity reads.
        assertEquals("01O_1_3@43N_1_4-5", inside.getStringExtra("verses"));
    }

    @Test
    public void theWomenExtraShowsTheWomensThemes() {
        RecyclerView list = open(new Intent(RuntimeEnvironment.getApplication(), TemasMainActivity.class).putExtra("mulheres", true));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Eva", title(list, 0));
    }
}
