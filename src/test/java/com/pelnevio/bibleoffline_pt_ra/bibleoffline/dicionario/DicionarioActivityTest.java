/*
 * Drives the dictionary screen through its three user paths: jumping to a letter, text search, and
 * opening an entry's verse list. Each test builds a fresh activity. Before reading rows from a
 * RecyclerView it runs the main looper and gives the list an exact 480-pixel width through layout,
 * because an unmeasured list binds no view holders. The assertions rely on the bundled dictionary
 * holding five entries, and on the letter picker having a "Ca" row at index 2 that matches list
 * position 2.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.dicionario;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.temas.TemasInsideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The Portuguese dictionary (R.array.dicionariopt): jump to a letter, search, open an entry's verse. */
@RunWith(RobolectricTestRunner.class)
public class DicionarioActivityTest {

    @Test
    public void letterJumpScrollsToTheFirstEntryOfThatLetter() {
        DicionarioActivity screen = Robolectric.buildActivity(DicionarioActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.temasList);
        // A 60-pixel-tall list shows only its top rows, so a first visible position of 2
        // afterwards can only come from the letter jump scrolling the list.
        layout(list, 60);

        // The floating button opens the letter picker as an AlertDialog, which getLatestDialog
        // then picks up.
        screen.findViewById(R.id.fab).performClick();
        AlertDialog letters = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = letters.getListView();
        assertEquals(5, rows.getAdapter().getCount());
        assertEquals("Ca", rows.getAdapter().getItem(2));
        // Clicking the third letter, "Ca", should bring the entry at position 2 to the top of the
        // list.
        shadowOf(rows).performItemClick(2);
        // The list is measured and laid out again by hand so that the scroll requested by the
        // click is applied and findFirstVisibleItemPosition reports it.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 60);

        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void searchKeepsTheMatchingEntries() {
        DicionarioActivity screen = Robolectric.buildActivity(DicionarioActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.temasList);

        // The query is passed straight to onQueryTextChange instead of being typed, and "belém",
        // accent included, must match exactly one entry.
        screen.onQueryTextChange("belém");
        // Layout comes after the query, so the view holders that get bound belong to the filtered
        // list.
        layout(list, 2000);

        assertEquals(1, list.getAdapter().getItemCount());
        TextView title = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title);
        assertEquals("Belém: cidade de Davi, onde Jesus nasceu.", title.getText().toString());

        // An empty query brings back all five entries.
        screen.onQueryTextChange("");
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void anEntryOpensTheVerseItNames() {
        DicionarioActivity screen = Robolectric.buildActivity(DicionarioActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.temasList);
        // A 2000-pixel height gives every entry a view holder, so position 2 can be fetched
        // directly.
        layout(list, 2000);
        // "Caná ...|Jo 2:1"
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.card_view).performClick();
        // The click starts TemasInsideActivity, and its recorded intent is fed into a new activity
        // to check what the verse screen makes of it.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        TemasInsideActivity verses = Robolectric.buildActivity(TemasInsideActivity.class, opened).setup().get();
        RecyclerView rows = verses.findViewById(R.id.cardList);
        layout(rows, 2000);
        // The single reference "Jo 2:1" becomes one row titled "João 2:1", with the verse text,
        // trailing space included, in the nota view.
        assertEquals(1, rows.getAdapter().getItemCount());
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("João 2:1", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Houve um casamento em Caná da Galileia. ", ((TextView) row.findViewById(R.id.nota)).getText().toString());
    }

    /**
     * Runs pending main-looper work, then sizes the list exactly to 480 by height and lays it out
     * at the origin, so RecyclerView creates and binds holders for the rows that fit.
     */
    private static void layout(RecyclerView list, int height) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
    }
}
