/*
 * Checks the bookmark screen against entries seeded in the Options preferences. Favourites are
 * bookmark_ keys and coloured verses are cores_ keys. Custom colours are a coresCustom set with a
 * namemarker_ name for each. Each test seeds preferences, opens the screen and reads the attached
 * cards through rows. Any click that queues work must be followed by settle before reading again.
 * That covers a confirmation dialog's button and a rebuild after a spinner choice.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Bookmarks and coloured verses, as the drawer's bookmark item opens them. */
@RunWith(RobolectricTestRunner.class)
public class CardBookmarkTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("Options", Context.MODE_PRIVATE);
    /**
     * Set by open; settle reads the window of whatever activity this controller holds, so open
     * must run before settle or confirm.
     */
    private ActivityController<CardBookmark> controller;

    private CardBookmark open() {
        controller = Robolectric.buildActivity(CardBookmark.class, new Intent(context, CardBookmark.class)).setup();
        return settle();
    }

    /** Runs what is queued (a dialog's button, a recreate) and lays the screen out. */
    private CardBookmark settle() {
        // Idling first runs queued work such as a dialog click or a recreate. The forced 480 by
        // 1600 layout then lets the recycler view attach its cards; without it the view has no
        // children to read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = controller.get().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return controller.get();
    }

    /**
     * Joins each attached card's title, note and type label with a bar, for example "Salmos
     * 2:3|Aquele que mora nos céus se ri.|Favoritos". Only attached cards are counted. The empty
     * state is one card with blank title and label, read as "|Nenhum favorito ainda.|".
     */
    private static List<String> rows(CardBookmark activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            rows.add(((TextView) card.findViewById(R.id.title)).getText() + "|" + ((TextView) card.findViewById(R.id.nota)).getText()
                    + "|" + ((TextView) card.findViewById(R.id.typeLabel)).getText());
        }
        return rows;
    }

    private static View card(CardBookmark activity, int i) {
        return ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(i);
    }

    /**
     * Presses the positive button of the most recent dialog, then settles so the deletion and any
     * rebuilt list are visible.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void bookmarksAreListedInOrderAndOneOpensTheMainScreen() {
        // The Salmos bookmark is put first and Gênesis second. The expected list still puts
        // Gênesis 1:1 first, so the order does not come from the order of the edits.
        prefs.edit().putString("bookmark_18_2_3", "1").putString("bookmark_0_1_1", "1").commit();
        CardBookmark activity = open();
        assertEquals(2, rows(activity).size());
        assertEquals("Gênesis 1:1|No começo Deus fez os céus e a terra.|Favoritos", rows(activity).get(0));
        assertEquals("Salmos 2:3|Aquele que mora nos céus se ri.|Favoritos", rows(activity).get(1));

        // Opening a card hands the verse to the reader through the livro, cap and ver preferences
        // rather than intent extras.
        card(activity, 1).performClick();
        assertEquals("19O", prefs.getString("livro", ""));
        assertEquals(2, prefs.getInt("cap", 0));
        assertEquals(3, prefs.getInt("ver", 0));
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSecondBookmarkOnTheSameVerseKeepsTheOtherTextsInPlace() {
        // bookmark_0_1_1-2 is a second key on Gênesis 1:1. The expected list still has exactly one
        // Gênesis card followed by the Salmos card.
        prefs.edit().putString("bookmark_18_2_3", "1").putString("bookmark_0_1_1", "1").putString("bookmark_0_1_1-2", "1").commit();
        CardBookmark activity = open();
        assertEquals(Arrays.asList("Gênesis 1:1|No começo Deus fez os céus e a terra.|Favoritos",
                "Salmos 2:3|Aquele que mora nos céus se ri.|Favoritos"), rows(activity));
    }

    @Test
    public void deleteAsksThenRemovesTheBookmark() {
        prefs.edit().putString("bookmark_18_2_3", "1").putString("bookmark_0_1_1", "1").commit();
        CardBookmark activity = open();
        // The erase icon only opens a confirmation; the key must survive until confirm presses the
        // positive button.
        card(activity, 1).findViewById(R.id.imageErase).performClick();
        assertTrue(prefs.contains("bookmark_18_2_3"));
        confirm();
        assertFalse(prefs.contains("bookmark_18_2_3"));
        assertTrue(prefs.contains("bookmark_0_1_1"));
        assertEquals(1, rows(activity).size());
    }

    @Test
    public void theSpinnerShowsTheVersesOfOneColour() {
        // Two yellow verses, one green verse and one bookmark are seeded. Picking spinner entry 1
        // is expected to list just the two yellow verses.
        prefs.edit().putString("cores_18_2_2", "amarelo").putString("cores_18_1_1", "amarelo")
                .putString("cores_0_1_1", "verde").putString("bookmark_0_1_1", "1").commit();
        CardBookmark activity = open();
        Spinner spinner = shadowOf(activity).getOptionsMenu().findItem(R.id.select_bookmark).getActionView()
                .findViewById(R.id.bookmark_mode_spinner);
        // Instead of opening the spinner's popup, its adapter is placed in a laid-out ListView so
        // a real dropdown row can be clicked. The click stores position 1 in posicao.
        ListView dropDown = new ListView(activity);
        dropDown.setAdapter((ListAdapter) spinner.getAdapter());
        dropDown.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        dropDown.layout(0, 0, 480, 2000);
        dropDown.getChildAt(1).performClick();
        assertEquals(1, prefs.getInt("posicao", 0));

        // settle picks up the screen after the selection, which now lists only the chosen colour.
        CardBookmark yellow = settle();
        assertEquals(2, rows(yellow).size());
        assertEquals("Salmos 1:1|Feliz o homem que não segue o conselho dos maus.|Amarelo", rows(yellow).get(0));
        assertEquals("Salmos 2:2|Os reis da terra se levantam contra o Senhor.|Amarelo", rows(yellow).get(1));

        // Deleting the first yellow card, Salmos 1:1, must remove only cores_18_1_1 and keep the
        // other yellow verse.
        card(yellow, 0).findViewById(R.id.imageErase).performClick();
        confirm();
        assertFalse(prefs.contains("cores_18_1_1"));
        assertTrue(prefs.contains("cores_18_2_2"));
    }

    @Test
    public void deleteAllClearsBookmarksAndColoursButKeepsCustomMarkers() {
        // A custom marker and its name are seeded beside a bookmark and a colour. Delete-all is
        // expected to clear the last two but leave the marker name.
        prefs.edit().putString("bookmark_18_2_3", "1").putString("cores_0_1_1", "verde")
                .putStringSet("coresCustom", new HashSet<>(Collections.singletonList("ff112233")))
                .putString("namemarker_ff112233", "Estudo").commit();
        CardBookmark activity = open();
        shadowOf(activity).clickMenuItem(R.id.erasebookmark);
        confirm();
        assertFalse(prefs.contains("bookmark_18_2_3"));
        assertFalse(prefs.contains("cores_0_1_1"));
        assertEquals("Estudo", prefs.getString("namemarker_ff112233", null));
        assertEquals(Collections.singletonList("|Nenhum favorito ainda.|"), rows(controller.get()));
    }

    @Test
    public void removingACustomMarkerUncoloursItsVerses() {
        // posicao 8 is expected to select the custom marker. The list then shows only the verse
        // coloured ff112233, labelled with the marker's name, Estudo, while the yellow verse stays
        // hidden.
        prefs.edit().putStringSet("coresCustom", new HashSet<>(Collections.singletonList("ff112233")))
                .putString("namemarker_ff112233", "Estudo").putString("cores_18_2_1", "ff112233")
                .putString("cores_18_2_2", "amarelo").putInt("posicao", 8).commit();
        CardBookmark activity = open();
        assertEquals(Collections.singletonList("Salmos 2:1|Por que se agitam as nações?|Estudo"), rows(activity));
        // The erase-marker menu item is expected to be visible while a custom marker is selected.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.erasemarker).isVisible());

        shadowOf(activity).clickMenuItem(R.id.erasemarker);
        confirm();
        // Removing the marker drops the verse in that colour, its name and its entry in
        // coresCustom. It also sets posicao back to 0, while the yellow verse keeps its colour.
        assertFalse(prefs.contains("cores_18_2_1"));
        assertEquals("amarelo", prefs.getString("cores_18_2_2", null));
        assertFalse(prefs.contains("namemarker_ff112233"));
        assertTrue(prefs.getStringSet("coresCustom", null).isEmpty());
        assertEquals(0, prefs.getInt("posicao", -1));
        assertEquals(Collections.singletonList("|Nenhum favorito ainda.|"), rows(controller.get()));
    }
}
