/*
 * Exercises the default reader inside the drawer screen: toolbar pickers, history, fonts, verse
 * colouring, notes, bookmarks with undo, image sharing, chapter-read progress, the plan-day read
 * box and the rate reminder. Most tests start the drawer through startDrawer, which also asserts
 * that MainNewFragment is the navigation host's current screen. The tests then click verse rows or
 * controls and inspect the intents the activity records or the Options preferences it writes.
 * Screens opened from those intents are built from the recorded intent, so each check covers both
 * the sender and what the receiver makes of the extras. Progress is read back by opening the
 * progress screen from the drawer menu.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.ReaderTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.PicassoProvider;
import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.anotacoes.AnotacoesNew;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.cores.CoresNew;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.history.HistoryActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.livro.LivroActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.NewPlanoTexto;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.progress.ProgressActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings.FontMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.share.ShareImageActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The reader jobs of the default reader (MainNewFragment), which the drawer screen shows with split off. */
@RunWith(RobolectricTestRunner.class)
public class DefaultReaderTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Options is the store the reader uses for book, chapter, verse, read marks, bookmarks and
     * history, which the tests seed and check here.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("Options", Context.MODE_PRIVATE);

    @Test
    public void theToolbarButtonsOpenTheBookChapterAndVersionPickers() {
        YourAppMainActivityDrawer activity = startDrawer().get();
        // With no stored position, the reader opens Genesis chapter 1.
        assertEquals("Gênesis", actionButton(activity, R.id.bible_livros).getText().toString());
        assertEquals("1", actionButton(activity, R.id.bible_cap).getText().toString());

        actionButton(activity, R.id.bible_livros).performClick();
        assertEquals(LivroActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        actionButton(activity, R.id.bible_cap).performClick();
        // The chapter button opens the same LivroActivity as the book button. The only visible
        // difference is that it stores tabcapo as 1.
        assertEquals(LivroActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, prefs.getInt("tabcapo", 0));
        actionButton(activity, R.id.bible_lang).performClick();
        // The version button opens the language and version picker.
        assertEquals(LangNewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The picker stores the chapter and opens the drawer screen again, which reads it there.
        prefs.edit().putString("livro", "19O").putInt("cap", 2).putInt("ver", 1).commit();
        // A fresh drawer reads book code 19O and chapter 2 from preferences and shows them as
        // Salmos and 2. With ver 1, the first laid-out row is verse 1, prefixed "1. ".
        activity = startDrawer().get();
        assertEquals("Salmos", actionButton(activity, R.id.bible_livros).getText().toString());
        assertEquals("2", actionButton(activity, R.id.bible_cap).getText().toString());
        assertTrue(rows(activity).get(0).startsWith("1. "));
    }

    @Test
    public void chaptersReadAreListedInHistory() throws Exception {
        prefs.edit().putBoolean("compra_noads", true).commit();
        YourAppMainActivityDrawer activity = startDrawer().get();
        // Turning to chapter 2 puts that chapter at the head of the history. Entries are kept
        // newest first, and each starts with book@chapter@verse@.
        activity.findViewById(R.id.fabava).performClick();
        JSONArray history = new JSONArray(prefs.getString("history", "[]"));
        assertEquals(20, history.length());
        assertTrue(history.getString(0).startsWith("01O@2@1@"));
        assertTrue(history.getString(1).startsWith("01O@1@1@"));

        shadowOf(activity).clearNextStartedActivities();
        // performIdentifierAction runs the drawer item's handler as a tap would. The history
        // screen renders entries ending in " - Gênesis 2.1", with the chapter, a dot, and then the
        // verse.
        assertTrue(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.history_menu, 0));
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        assertTrue(String.valueOf(list.getAdapter().getItem(0)).endsWith(" - Gênesis 2.1"));
        assertTrue(String.valueOf(list.getAdapter().getItem(1)).endsWith(" - Gênesis 1.1"));
    }

    @Test
    public void theFontScreensSizeAndTypefaceShowOnReturn() {
        ActivityController<YourAppMainActivityDrawer> controller = startDrawer();
        YourAppMainActivityDrawer activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.changeFont);
        Intent font = shadowOf(activity).getNextStartedActivity();
        assertEquals(FontMainActivity.class.getName(), font.getComponent().getClassName());

        // Pausing here lets the later resume run the reader's resume path, and the new font
        // settings are expected to appear only after that.
        controller.pause();
        FontMainActivity screen = Robolectric.buildActivity(FontMainActivity.class, font).setup().get();
        ((SeekBar) screen.findViewById(R.id.font_size)).setProgress(16);
        Spinner faces = screen.findViewById(R.id.font_type);
        // Index 3 of the typeface spinner is "Serifa", which the reader must render as
        // Typeface.SERIF.
        faces.setSelection(3);
        idle();
        assertEquals("Serifa", faces.getSelectedItem().toString());
        controller.resume();
        layout(activity);

        // The first child is verse 1's row, read after layout so the resumed reader has re-bound
        // it with the new settings.
        TextView first = (TextView) list(activity).getChildAt(0);
        assertEquals(26f, first.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        assertSame(Typeface.SERIF, first.getTypeface());
    }

    @Test
    public void moreColoursOpensTheColourScreenOnTheSelectedVerses() {
        YourAppMainActivityDrawer activity = startDrawer().get();
        // Tapping the second row selects verse 2 and shows the colour bar, which is laid out
        // before its "more" entry is looked up.
        list(activity).getChildAt(1).performClick();
        layout(activity);
        colourButton(activity, app.getString(R.string.more)).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CoresNew.class.getName(), intent.getComponent().getClassName());
        // radif marks the selection with one slot per verse in the chapter shown, so {0, 1, 0}
        // means only verse 2 is selected.
        assertArrayEquals(new int[]{0, 1, 0}, intent.getIntArrayExtra("radif"));

        CoresNew colours = Robolectric.buildActivity(CoresNew.class, intent).setup().get();
        assertEquals("Gênesis 1:2", ((TextView) colours.findViewById(R.id.tituloVerAnota)).getText().toString());
        assertTrue(((TextView) colours.findViewById(R.id.versoVerAnota)).getText().toString().startsWith("2. A terra"));
    }

    @Test
    public void theNoteButtonOpensTheEditorTitledWithTheSelectedVerse() {
        YourAppMainActivityDrawer activity = startDrawer().get();
        // With the third row selected, the edit icon opens AnotacoesNew titled "Gênesis 1:3".
        list(activity).getChildAt(2).performClick();
        layout(activity);
        activity.findViewById(R.id.icon_edit).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        AnotacoesNew note = Robolectric.buildActivity(AnotacoesNew.class, intent).setup().get();
        assertEquals("Gênesis 1:3", ((TextView) note.findViewById(R.id.tituloVerAnota)).getText().toString());
    }

    @Test
    public void undoRemovesTheBookmarksJustMade() {
        YourAppMainActivityDrawer activity = startDrawer().get();
        // Verses 1 and 3 are selected and bookmarked. Each bookmark is stored under
        // bookmark_0_1_<verse>, with the book, chapter, verse number and text as its value.
        list(activity).getChildAt(0).performClick();
        list(activity).getChildAt(2).performClick();
        activity.findViewById(R.id.icon_bookmark).performClick();
        assertEquals("Gênesis 1: 3. Então Deus disse: Haja luz. E a luz apareceu.", prefs.getString("bookmark_0_1_3", null));
        // Verse 2's bookmark is written outside the selection and must survive undo, which shows
        // that undo removes only the keys it just created.
        prefs.edit().putString("bookmark_0_1_2", "kept").commit();
        idle();

        // The snackbar is attached to the window's decor view, not the reader's layout, so its
        // action button is looked up there.
        activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertNull(prefs.getString("bookmark_0_1_1", null));
        assertNull(prefs.getString("bookmark_0_1_3", null));
        assertEquals("kept", prefs.getString("bookmark_0_1_2", null));
    }

    @Test
    public void theImageButtonSharesTheFirstSelectedVerseAsAPicture() {
        YourAppMainActivityDrawer activity = startDrawer().get();
        // Verse 3 is tapped before verse 2, yet verd is "2", so the shared verse is the lowest
        // selected one, not the first tapped. The book, chapter and verse extras are all strings.
        list(activity).getChildAt(2).performClick();
        list(activity).getChildAt(1).performClick();
        activity.findViewById(R.id.icon_image_share).performClick();
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("01O", image.getStringExtra("livrod"));
        assertEquals("1", image.getStringExtra("capd"));
        assertEquals("2", image.getStringExtra("verd"));
        // Starting the image share also hides the colour bar.
        assertEquals(View.GONE, activity.findViewById(R.id.hscrollcores).getVisibility());
    }

    @Test
    public void markingAChapterReadCountsInProgressAndUnmarkingTakesItBack() {
        // Genesis 2 starts out marked read, so marking chapter 1 makes the book's count 2, which
        // is passed on as readtotal.
        prefs.edit().putBoolean("read_01O_2", true).commit();
        YourAppMainActivityDrawer activity = startDrawer().get();
        Button read = activity.findViewById(R.id.hybrid);
        // Chapter 1 is unread, so the button shows the progress_lido text. After marking, it
        // switches to progress_naolido.
        assertEquals(app.getString(R.string.progress_lido), read.getText().toString());

        read.performClick();
        Intent check = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckViewActivity.class.getName(), check.getComponent().getClassName());
        assertEquals("Gênesis", check.getStringExtra("livro"));
        assertEquals(2, check.getIntExtra("readtotal", 0));
        layout(activity);
        assertEquals(app.getString(R.string.progress_naolido), ((Button) activity.findViewById(R.id.hybrid)).getText().toString());
        assertEquals("2/1189 capítulos lidos", progressShown(activity));

        ((Button) activity.findViewById(R.id.hybrid)).performClick();
        // A second click unmarks chapter 1, writing false to read_01O_1. No check screen opens,
        // and the count drops back to 1 of 1189.
        assertFalse(prefs.getBoolean("read_01O_1", true));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("1/1189 capítulos lidos", progressShown(activity));
    }

    @Test
    public void theChapterReadBoxOfAPlanDayCountsInProgress() throws Exception {
        // The plan screens are built with the Picasso provider registered and the audio service
        // bound.
        Robolectric.setupContentProvider(PicassoProvider.class);
        bindAudioService();
        ReflexaoTextoActivityAnimation overview = Robolectric.buildActivity(ReflexaoTextoActivityAnimation.class,
                new Intent(app, ReflexaoTextoActivityAnimation.class).putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, "all365day"))
                .setup().get();
        idle();
        overview.findViewById(R.id.floatingActionButton).performClick();
        NewPlanoTexto day = Robolectric.buildActivity(NewPlanoTexto.class, shadowOf(overview).getNextStartedActivity()).setup().get();
        // PlanScreensTest.settle is expected to return the day screen's verse list with its
        // holders bound.
        RecyclerView list = com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.PlanScreensTest.settle(day);
        CheckBox box = null;
        // The loop keeps the last row whose read box is visible, and clicking that box must mark
        // Genesis 1 read.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            CheckBox row = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.verse_read);
            if (row.getVisibility() == View.VISIBLE) box = row;
        }
        box.performClick();
        assertTrue(prefs.getBoolean("read_01O_1", false));

        // A fresh drawer counts the plan's mark in the same progress total that the reader's
        // button feeds.
        assertEquals("1/1189 capítulos lidos", progressShown(startDrawer().get()));
    }

    @Test
    public void theRateReminderComesFromTheDefaultReaderAfterTheSeventhOpening() {
        // Six recorded launches make this start the seventh, and a first-launch time of 1 places
        // the first launch far in the past.
        app.getSharedPreferences("apprater_buy", 0).edit().putLong("launch_count_buy", 6).putLong("date_firstlaunch_buy", 1).commit();
        startDrawer();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.rate_buy), dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    // ---- helpers ----

    private ActivityController<YourAppMainActivityDrawer> startDrawer() {
        // Builds and resumes the drawer, runs pending work, checks that the reader is
        // MainNewFragment, and lays it out so the verse rows exist as children. The controller is
        // returned so a test can pause and resume the activity.
        ActivityController<YourAppMainActivityDrawer> controller = Robolectric.buildActivity(YourAppMainActivityDrawer.class).setup();
        idle();
        Fragment host = controller.get().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        assertTrue(host.getChildFragmentManager().getPrimaryNavigationFragment() instanceof MainNewFragment);
        layout(controller.get());
        return controller;
    }

    private static Button actionButton(Activity activity, int item) {
        // The book and chapter buttons sit inside toolbar action views. The book item's view holds
        // bible_mode_livro, and every other item's view, bible_lang included, is searched for
        // bible_mode_cap.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        View view = menu.findItem(item).getActionView();
        return view.findViewById(item == R.id.bible_livros ? R.id.bible_mode_livro : R.id.bible_mode_cap);
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    /**
     * Only laid-out children are read, so rows scrolled off screen are missing from the result.
     */
    private static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list(activity).getChildCount(); i++) {
            rows.add(((TextView) list(activity).getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /**
     * Returns the clickable colorItem of the entry whose floatColor content description equals the
     * label, or throws an AssertionError naming the label if none matches.
     */
    private static View colourButton(Activity activity, String label) {
        RecyclerView colours = activity.findViewById(R.id.recyclerViewCores);
        for (int i = 0; i < colours.getChildCount(); i++) {
            View item = colours.getChildAt(i);
            if (label.contentEquals(item.findViewById(R.id.floatColor).getContentDescription())) {
                return item.findViewById(R.id.colorItem);
            }
        }
        throw new AssertionError("no colour " + label);
    }

    /** The chapters-read line of the progress screen, as the drawer's progress item opens it. */
    private static String progressShown(YourAppMainActivityDrawer activity) {
        // Clearing the recorded activities first makes getNextStartedActivity return the progress
        // screen's intent, not one left over from earlier clicks.
        shadowOf(activity).clearNextStartedActivities();
        assertTrue(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.progress_menu, 0));
        ProgressActivity screen = Robolectric.buildActivity(ProgressActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        return ((TextView) screen.findViewById(R.id.lidos_text)).getText().toString();
    }

}
