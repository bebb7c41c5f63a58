/*
 * Exercises the notes list screen from seeded "Options" entries keyed
 * anotacoes_book_chapter_verse, where the book part is a zero-based index shown as a book name (0
 * is Gênesis, 18 Salmos, 42 João). Each test opens the screen through open, calls settle after
 * every action to run the looper and lay the window out at 480 by 1600, and reads the visible
 * cards with rows as "title|text". The tests cover listing order, opening a verse, search, edit,
 * delete, delete-all and notes whose verse part is "null".
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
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
import java.util.List;

/** The notes list, as the drawer's notes item opens it. */
@RunWith(RobolectricTestRunner.class)
public class CardNoteTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("Options", Context.MODE_PRIVATE);
    /**
     * Kept so settle, rows and card can reach the current activity after each action.
     */
    private ActivityController<CardNote> controller;

    private CardNote open() {
        // Two notes: book index 18 chapter 2 verse 3, and book index 0 chapter 1 verse 1.
        prefs.edit().putString("anotacoes_18_2_3", "Deus reina").putString("anotacoes_0_1_1", "A criação").commit();
        controller = Robolectric.buildActivity(CardNote.class, new Intent(context, CardNote.class)).setup();
        return settle();
    }

    private CardNote settle() {
        shadowOf(Looper.getMainLooper()).idle();
        View root = controller.get().getWindow().getDecorView();
        // Exact 480 by 1600 specs give the RecyclerView a real size so it creates child views for
        // the cards.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return controller.get();
    }

    private List<String> rows() {
        RecyclerView list = controller.get().findViewById(R.id.cardList);
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read, so settle must run first; a card taller than the window
        // would drop later rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            rows.add(((TextView) card.findViewById(R.id.title)).getText() + "|" + ((TextView) card.findViewById(R.id.nota)).getText());
        }
        return rows;
    }

    private View card(int i) {
        return ((RecyclerView) controller.get().findViewById(R.id.cardList)).getChildAt(i);
    }

    @Test
    public void notesAreListedInBibleOrderAndOneOpensTheMainScreen() {
        CardNote activity = open();
        assertEquals(Arrays.asList("Gênesis 1:1|A criação", "Salmos 2:3|Deus reina"), rows());
        // Opening the Psalms card stores livro "19O", chapter 2 and verse 3, then starts the main
        // drawer activity.
        card(1).performClick();
        assertEquals("19O", prefs.getString("livro", ""));
        assertEquals(2, prefs.getInt("cap", 0));
        assertEquals(3, prefs.getInt("ver", 0));
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchFiltersByTextOrTitle() {
        CardNote activity = open();
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // Matching ignores case: "REINA" finds the text "Deus reina", and "gênesis" finds the
        // title Gênesis 1:1.
        search.setQuery("REINA", false);
        settle();
        assertEquals(Collections.singletonList("Salmos 2:3|Deus reina"), rows());
        search.setQuery("gênesis", false);
        settle();
        assertEquals(Collections.singletonList("Gênesis 1:1|A criação"), rows());
    }

    @Test
    public void editSavesAndDeleteRemovesOneNote() {
        open();
        // The editor dialog is filled with the note's current text, and saving writes the new text
        // back under the same key and refreshes the card.
        card(1).findViewById(R.id.imageEdit).performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        EditText text = editor.findViewById(R.id.txtanotacoes);
        assertEquals("Deus reina", text.getText().toString());
        text.setText("O Senhor reina");
        editor.findViewById(R.id.btnsave).performClick();
        settle();
        assertEquals("O Senhor reina", prefs.getString("anotacoes_18_2_3", null));
        assertEquals("Salmos 2:3|O Senhor reina", rows().get(1));

        // Erase asks for confirmation; only the positive button deletes the key.
        card(0).findViewById(R.id.imageErase).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(prefs.contains("anotacoes_0_1_1"));
        assertEquals(Collections.singletonList("Salmos 2:3|O Senhor reina"), rows());
    }

    @Test
    public void aNoteDeletedWhileSearchingStaysGoneWhenTheSearchCloses() {
        CardNote activity = open();
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("reina", false);
        settle();
        card(0).findViewById(R.id.imageErase).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        item.collapseActionView();
        settle();
        assertFalse(prefs.contains("anotacoes_18_2_3"));
        assertEquals(Collections.singletonList("Gênesis 1:1|A criação"), rows());
    }

    @Test
    public void deleteAllLeavesTheEmptyListNotice() {
        CardNote activity = open();
        // Delete-all also asks for confirmation and then removes both note keys.
        shadowOf(activity).clickMenuItem(R.id.erasenotes);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(prefs.contains("anotacoes_18_2_3"));
        assertFalse(prefs.contains("anotacoes_0_1_1"));
        // An empty list still shows one placeholder card with an empty title and "Nenhum
        // resultado.", whose erase icon is hidden.
        assertEquals(Collections.singletonList("|Nenhum resultado."), rows());
        assertEquals(View.INVISIBLE, card(0).findViewById(R.id.imageErase).getVisibility());
    }

    @Test
    public void aNoteWithoutVerseNumberIsListedAtVerseOne() {
        // The verse part is the literal text "null"; such a note sorts after the other two and is
        // shown at verse 1.
        prefs.edit().putString("anotacoes_42_2_null", "Caná").commit();
        open();
        assertEquals(3, rows().size());
        assertEquals("João 2:1", rows().get(2).split("\\|")[0]);
    }

    @Test
    public void aNoteWithoutVerseNumberShowsItsTextAndCanBeDeleted() {
        prefs.edit().putString("anotacoes_42_2_null", "Caná").commit();
        open();
        assertEquals("João 2:1|Caná", rows().get(2));
        // Deleting it removes the key with its "null" verse part as stored.
        card(2).findViewById(R.id.imageErase).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(prefs.contains("anotacoes_42_2_null"));
    }
}
