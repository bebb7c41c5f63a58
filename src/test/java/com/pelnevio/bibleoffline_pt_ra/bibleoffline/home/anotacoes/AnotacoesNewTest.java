/*
 * Drives the verse note editor under Robolectric with Intents shaped like those of the reading
 * screen, a reading plan and the study text screen, then checks what it leaves in the "Options"
 * preferences and which activity it starts or returns to. Each test builds its own editor through
 * open(), acts on views, menu items and dialogs, and reads the results back. Notes are stored
 * under anotacoes_book_chapter_verse and marker colours under cores_book_chapter_verse, and in
 * those keys book 19O appears as 18, as the assertions show.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.anotacoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashSet;

/** The verse note editor, opened as the reading screen (MainSplitFragment) and a reading plan open it. */
@RunWith(RobolectricTestRunner.class)
public class AnotacoesNewTest {

    /**
     * The application context; its "Options" file is the store the editor reads and writes, so
     * tests can seed and inspect state without the UI.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("Options", Context.MODE_PRIVATE);

    /** MainSplitFragment's note marker on Psalms 2:3, with the note stored so far. */
    private Intent fromReading(String note) {
        // Integer.valueOf makes Java pick the Serializable overload of putExtra, so capd travels
        // as a boxed Integer here, while the plan Intent below passes a primitive int. verd and
        // shareText1 carry the verse as strings, and shareText3 is the note already stored.
        return new Intent(context, AnotacoesNew.class).putExtra("livrod", "19O").putExtra("capd", Integer.valueOf(2))
                .putExtra("verd", "3").putExtra("shareText", "Aquele que mora nos céus se ri.")
                .putExtra("shareText1", "3").putExtra("shareText3", note);
    }

    private static AnotacoesNew open(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views and options menu exist before the test touches them.
        return Robolectric.buildActivity(AnotacoesNew.class, intent).setup().get();
    }

    /** Taps a row of the spinner's dropdown list. */
    static void pick(Spinner spinner, int position) {
        // A detached ListView over the spinner's own adapter yields real row views without opening
        // the spinner's popup.
        ListView dropDown = new ListView(spinner.getContext());
        dropDown.setAdapter((ListAdapter) spinner.getAdapter());
        // The 2000-pixel height leaves room for all nine rows, because getChildAt indexes only
        // rows that were laid out and would return null for a position below the visible area.
        dropDown.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        dropDown.layout(0, 0, 480, 2000);
        // This ListView has no item listener, so the click reaches the app only through whatever
        // the adapter's row views do when clicked.
        dropDown.getChildAt(position).performClick();
    }

    @Test
    public void writeSaveAndDeleteANote() {
        // An empty shareText3 means no stored note, so the field starts empty.
        AnotacoesNew activity = open(fromReading(""));
        // The title joins the book name with chapter and verse, worked here from 19O, 2 and "3".
        assertEquals("Salmos 2:3", ((TextView) activity.findViewById(R.id.tituloVerAnota)).getText().toString());
        ((TextView) activity.findViewById(R.id.input_name)).setText("Deus reina");
        // Saving writes the field text under anotacoes_18_2_3 and also stores verse 3 under "ver".
        shadowOf(activity).clickMenuItem(R.id.save);
        assertEquals("Deus reina", prefs.getString("anotacoes_18_2_3", null));
        assertEquals(3, prefs.getInt("ver", 0));

        // Delete asks for confirmation first, and the positive button confirms it.
        activity.findViewById(R.id.deleteNote).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the dialog's click before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("anotacoes_18_2_3"));
        // After a delete the editor finishes and starts the drawer home screen.
        assertTrue(activity.isFinishing());
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyNoteIsNotSavedAndAStoredOneFillsTheField() {
        // commit() writes synchronously, so the note exists before the activity reads it.
        prefs.edit().putString("anotacoes_18_2_3", "Antiga").commit();
        AnotacoesNew activity = open(fromReading("Antiga"));
        // The field is filled from the stored note.
        assertEquals("Antiga", ((TextView) activity.findViewById(R.id.input_name)).getText().toString());
        ((TextView) activity.findViewById(R.id.input_name)).setText("");
        shadowOf(activity).clickMenuItem(R.id.save);
        // Saving an empty field leaves the old note in place: it neither overwrites nor removes
        // it.
        assertEquals("Antiga", prefs.getString("anotacoes_18_2_3", null));
    }

    @Test
    public void theMarkerSpinnerColoursTheVerse() {
        // One custom colour with a display name, which the marker spinner lists after its built-in
        // rows.
        prefs.edit().putStringSet("coresCustom", new HashSet<>(Collections.singletonList("ff123456")))
                .putString("namemarker_ff123456", "Promessas").commit();
        AnotacoesNew activity = open(fromReading(""));
        Spinner spinner = activity.findViewById(R.id.spinner);
        // Nine rows in all, with the single custom colour last at position 8.
        assertEquals(9, spinner.getAdapter().getCount());
        pick(spinner, 0);
        // Row 0 stores no colour for the verse.
        assertFalse(prefs.contains("cores_18_2_3"));
        pick(spinner, 3);
        // A built-in row stores its colour name, here "verde" for row 3.
        assertEquals("verde", prefs.getString("cores_18_2_3", null));
        pick(spinner, 8);
        // A custom row stores the raw hex string.
        assertEquals("ff123456", prefs.getString("cores_18_2_3", null));
        // Picking a marker keeps the editor open, unlike the colour screen in CoresNewTest, which
        // finishes.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theEditorReturnsToThePlanOrTheStudyThatOpenedIt() {
        // EXTRA_PLANO_CODE marks the editor as opened from a plan, here for John 1:2 with capd as
        // a plain int.
        Intent fromPlan = new Intent(context, AnotacoesNew.class).putExtra("livrod", "43N").putExtra("capd", 1)
                .putExtra("verd", "2").putExtra("shareText", "Ela estava no princípio com Deus.").putExtra("shareText1", "2")
                .putExtra("shareText3", "").putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_CODE, "joao21");
        AnotacoesNew plan = open(fromPlan);
        // android.R.id.home is the toolbar's Up button.
        shadowOf(plan).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(plan).getResultCode());
        // Up from a plan returns RESULT_OK with the verse under veredit, and the next two checks
        // show it starts nothing and just finishes.
        assertEquals(2, shadowOf(plan).getResultIntent().getIntExtra("veredit", 0));
        assertNull(shadowOf(plan).getNextStartedActivity());
        assertTrue(plan.isFinishing());

        // The bibleoffline.sal extras mark the editor as opened from the study text screen, with
        // book, chapter and verse as strings.
        AnotacoesNew study = open(fromReading("").putExtra("bibleoffline.sal.BOL", true)
                .putExtra("bibleoffline.sal.LIVRO", "19O").putExtra("bibleoffline.sal.CAP", "2").putExtra("bibleoffline.sal.VER", "3"));
        shadowOf(study).clickMenuItem(android.R.id.home);
        // Up from there starts the study screen again and carries the chapter back as the string
        // "2".
        Intent back = shadowOf(study).getNextStartedActivity();
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.TextoBiblicoActivity", back.getComponent().getClassName());
        assertEquals("2", back.getStringExtra("bibleoffline.sal.CAP"));
    }
}
