/*
 * Robolectric tests that start the drawer or bottom-bar main activity and read a chapter, in the
 * plain reader and in the split reader. Each test first seeds the "Options" preferences, and for
 * split tests also the second-version database, because the reader reads both when it starts.
 * Tests then click views and menu items, idle the main looper, and check stored preferences,
 * started intents, the clipboard, dialogs and the verse rows on screen. The helpers find the
 * reader fragment through the navigation host and wait for its verses to load. The audio tests add
 * the local server and bound service from ReaderTestSupport, and tearDown stops them after each
 * test.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.ReaderTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.util.IabHelper;
import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.AudioPlaybackService;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca.NewBuscaActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.anotacoes.AnotacoesNew;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangSplitDialogActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy.NivBuyFragment;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy.NivLiveBuyActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings.FontMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.share.ShareImageActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** Reading in the main screens: the plain reader, the split reader, verse actions, audio and history. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    /**
     * Robolectric gives each test a fresh application, so preferences and databases written here
     * do not carry over into the next test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The reader reads and writes this same store, so tests seed keys such as "split" and "livro"
     * before starting and assert on "cap", "history", bookmark and colour keys afterwards.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("Options", Context.MODE_PRIVATE);
    /**
     * Set only by startDrawer. Tests that build the activity directly leave it null. The audio
     * test calls onStartCommand on it by hand, because a started service is only recorded under
     * Robolectric, not run.
     */
    private ServiceController<AudioPlaybackService> service;

    @After
    public void tearDown() {
        // It clears the base URL property even when no server ran, so a later test never points at
        // a closed port.
        stopAudio();
    }

    // ---- the plain reader ----

    @Test
    public void plainReaderShowsChapterOneGoesToTheNextAndWrapsBackFromGenesisOne() {
        YourAppMainActivityDrawer activity = startDrawer();
        // With "split" unset, the navigation host shows the plain reader.
        Fragment reader = currentReader(activity);
        assertTrue(reader instanceof MainNewFragment);
        assertEquals(List.of("1. No começo Deus fez os céus e a terra.",
                "2. A terra estava vazia, e havia trevas sobre o abismo.",
                "3. Então Deus disse: Haja luz. E a luz apareceu."), plainRows(activity));

        // fabava moves forward. From Genesis 1 the stored chapter becomes 2, and the first row
        // becomes Genesis 2:1.
        activity.findViewById(R.id.fabava).performClick();
        assertEquals(2, prefs.getInt("cap", 0));
        assertEquals("1. Assim ficaram prontos os céus, a terra e tudo o que neles há.", plainRows(activity).get(0));

        // The first backward step returns to Genesis 1. The second one wraps, as described below.
        activity.findViewById(R.id.fabvol).performClick();
        activity.findViewById(R.id.fabvol).performClick();
        // From the first book the plain reader goes to the last one, at its last chapter in the
        // database (none in the sample, so chapter 1).
        assertEquals("66N", prefs.getString("livro", ""));
        assertEquals(1, prefs.getInt("cap", 0));
        // The sample holds no verses for book 66N, so the list has no text rows.
        assertTrue(plainRows(activity).isEmpty());
    }

    // ---- the split reader ----

    @Test
    public void splitViewShowsBothVersionsAndRecordsTheChapterInHistory() throws Exception {
        // With no verse dropped, the second version holds all three verses of Genesis 1, and
        // "split" is switched on.
        installSecondVersion(null);
        YourAppMainActivityDrawer activity = startDrawer();
        MainSplitFragment split = (MainSplitFragment) currentReader(activity);
        // linearLayout1 holds the main version and linearLayout2 the second one ("arc"). Both
        // start at verse 1.
        assertEquals("1. No começo Deus fez os céus e a terra.", row(split, R.id.linearLayout1, 0));
        assertEquals("1. Em o princípio criou Deus os céus e a terra.", row(split, R.id.linearLayout2, 0));
        assertEquals(3, verseRows(split, R.id.linearLayout2).size());

        JSONArray history = new JSONArray(prefs.getString("history", "[]"));
        assertEquals(20, history.length());
        assertTrue(history.getString(0).startsWith("01O@1@1@"));
    }

    @Test
    public void splitReaderShowsItsChapterWhenTheAudioBindingBringsNoService() throws Exception {
        installSecondVersion(null);
        // As AppLauncher starts the app: the reader binds the audio service, which hands over no binder.
        YourAppMainActivityDrawer activity = Robolectric.buildActivity(YourAppMainActivityDrawer.class).setup().get();
        // Without bindAudioService no binder is registered, so the binding hands over nothing. The
        // chapter must still load.
        idle();
        MainSplitFragment split = (MainSplitFragment) currentReader(activity);
        assertEquals("1. Em o princípio criou Deus os céus e a terra.", row(split, R.id.linearLayout2, 0));
    }

    @Test
    public void splitChapterButtonsMoveAndBackRestoresThePreviousChapter() throws Exception {
        installSecondVersion(null);
        YourAppMainActivityDrawer activity = startDrawer();
        MainSplitFragment split = (MainSplitFragment) currentReader(activity);

        split.getView().findViewById(R.id.fabava).performClick();
        // Each chapter change puts a new fragment in place. The old reference would keep stale
        // rows, so the next one is awaited.
        split = awaitNewSplit(activity, split);
        assertEquals(2, prefs.getInt("cap", 0));
        assertEquals("1. Assim os céus, e a terra e todo o seu exército foram acabados.", row(split, R.id.linearLayout2, 0));
        assertTrue(new JSONArray(prefs.getString("history", "[]")).getString(0).startsWith("01O@2@1@"));

        // The back key restores the chapter read before this one.
        split.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Only the stored chapter is checked here. The fragment reference is left as it was.
        assertEquals(1, prefs.getInt("cap", 0));

        // From the last chapter of Genesis the next button goes to Exodus 1.
        split.getView().findViewById(R.id.fabava).performClick();
        split = awaitNewSplit(activity, split);
        assertEquals("02O", prefs.getString("livro", ""));
        assertEquals(1, prefs.getInt("cap", 0));

        // Back from Exodus 1 comes the last chapter of Genesis, and from Genesis 1 Revelation 22.
        split.getView().findViewById(R.id.fabvol).performClick();
        split = awaitNewSplit(activity, split);
        // The sample's Genesis has two chapters, so stepping back from Exodus 1 lands on Genesis
        // 2.
        assertEquals("01O", prefs.getString("livro", ""));
        assertEquals(2, prefs.getInt("cap", 0));
        // Two steps back from Genesis 2: first to Genesis 1, then wrapping to Revelation. Unlike
        // the plain reader test, which lands on chapter 1, this test expects chapter 22.
        split.getView().findViewById(R.id.fabvol).performClick();
        split = awaitNewSplit(activity, split);
        split.getView().findViewById(R.id.fabvol).performClick();
        split = awaitNewSplit(activity, split);
        assertEquals("66N", prefs.getString("livro", ""));
        assertEquals(22, prefs.getInt("cap", 0));
    }

    @Test
    public void closingTheSplitShowsThePlainReaderAndTheDrawersBibleItemKeepsIt() throws Exception {
        installSecondVersion(null);
        YourAppMainActivityDrawer activity = startDrawer();
        MainSplitFragment split = (MainSplitFragment) currentReader(activity);

        // Closing the split must store "split" as false before the plain reader replaces it.
        split.getView().findViewById(R.id.closesplit).performClick();
        idle();
        assertFalse(prefs.getBoolean("split", true));
        assertTrue(currentReader(activity) instanceof MainNewFragment);

        Menu drawer = ((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Going to another drawer item and back to the Bible must rebuild the plain reader, not
        // the split one.
        drawer.performIdentifierAction(R.id.plano_menu, 0);
        drawer.performIdentifierAction(R.id.biblia_menu, 0);
        idle();
        assertTrue(currentReader(activity) instanceof MainNewFragment);
    }

    @Test
    public void theBottomBarsBibleTabReturnsToTheSplitReader() throws Exception {
        installSecondVersion(null);
        // The activity reads this at start, so it is committed synchronously before the activity
        // is built.
        prefs.edit().putInt("escolheumenu", 2).commit();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        YourAppMainActivity activity = Robolectric.buildActivity(YourAppMainActivity.class).setup().get();
        idle();
        assertTrue(currentReader(activity) instanceof MainSplitFragment);
        // The split reader is a top-level screen here too: no Up arrow that leads nowhere.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP);
        com.google.android.material.bottomnavigation.BottomNavigationView tabs = activity.findViewById(R.id.nav_view);

        // A round trip through another tab must recreate the split reader with the second version
        // loaded again.
        tabs.setSelectedItemId(R.id.plano_menu);
        idle();
        tabs.setSelectedItemId(R.id.biblia_menu);
        idle();
        MainSplitFragment split = (MainSplitFragment) currentReader(activity);
        assertEquals("1. Em o princípio criou Deus os céus e a terra.", row(split, R.id.linearLayout2, 0));
    }

    @Test
    public void selectingInAChapterWhereTheSecondVersionHasFewerVersesStillWorks() throws Exception {
        // Dropping verse 3 from Genesis 1 in the second version leaves three main rows beside two
        // second rows.
        installSecondVersion("3");
        YourAppMainActivityDrawer activity = startDrawer();
        MainSplitFragment split = (MainSplitFragment) currentReader(activity);
        assertEquals(3, verseRows(split, R.id.linearLayout1).size());
        assertEquals(2, verseRows(split, R.id.linearLayout2).size());

        // Row index 1 of the second column is verse 2. Selecting it shows the action bar
        // hscrollcores.
        verseRows(split, R.id.linearLayout2).get(1).performClick();
        assertEquals(View.VISIBLE, split.getView().findViewById(R.id.hscrollcores).getVisibility());
        // Row index 2 exists only in the main column. Clicking it must not fail, and the bookmark
        // saved afterwards must still be the text of verse 2, after which the bar hides.
        verseRows(split, R.id.linearLayout1).get(2).performClick();
        split.getView().findViewById(R.id.icon_bookmark).performClick();
        assertEquals("Gênesis 1: 2. A terra estava vazia, e havia trevas sobre o abismo.",
                prefs.getString("bookmark_0_1_2", null));
        assertEquals(View.GONE, split.getView().findViewById(R.id.hscrollcores).getVisibility());
    }

    @Test
    public void everyVerseOfALongerSecondVersionIsShown() throws Exception {
        installSecondVersion(null);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("second.split").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // The second version now has five verses of Genesis 1 against three in the main
            // version, so row index 4 is verse 5.
            db.execSQL("insert into bible (livro, capitulo, versiculo, texto) values ('01O', 1, 4, 'Quarto.'), ('01O', 1, 5, 'Quinto.')");
        }
        MainSplitFragment split = (MainSplitFragment) currentReader(startDrawer());
        assertEquals(3, verseRows(split, R.id.linearLayout1).size());
        assertEquals("5. Quinto.", row(split, R.id.linearLayout2, 4));
    }

    @Test
    public void copyingFromANivMainVersionBesideAnotherVersionCopiesAndClearsTheSelection() throws Exception {
        installSecondVersion(null);
        prefs.edit().putString("versaob", "niv").commit();
        MainSplitFragment split = (MainSplitFragment) currentReader(startDrawer());
        verseRows(split, R.id.linearLayout1).get(0).performClick();
        split.getView().findViewById(R.id.icon_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Clip format traced: "Genesis" + " 1:1. " + verse text + " - " + app name.
        assertEquals("Genesis 1:1. No começo Deus fez os céus e a terra. - " + app.getString(R.string.app_name),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(View.GONE, split.getView().findViewById(R.id.hscrollcores).getVisibility());
    }

    @Test
    public void bookmarkAndColourAreStoredForTheSelectedVerse() throws Exception {
        installSecondVersion(null);
        YourAppMainActivityDrawer activity = startDrawer();
        MainSplitFragment split = (MainSplitFragment) currentReader(activity);

        verseRows(split, R.id.linearLayout1).get(1).performClick();
        // Row index 1 is verse 2, so the bookmark key ends in 2 and stores the text with "Gênesis
        // 1: " in front.
        split.getView().findViewById(R.id.icon_bookmark).performClick();
        assertEquals("Gênesis 1: 2. A terra estava vazia, e havia trevas sobre o abismo.",
                prefs.getString("bookmark_0_1_2", null));

        verseRows(split, R.id.linearLayout1).get(0).performClick();
        // The colour RecyclerView creates its item views only after measure and layout. Without
        // this, colourButton would find no children.
        layout(activity);
        colourButton(split, "Amarelo").performClick();
        assertEquals("amarelo", prefs.getString("cores_0_1_1", null));
        int yellow = ThemeHelper.markerBackground("amarelo", app);
        // Colouring verse 1 in the main column also paints the second column's verse 1 row with
        // the marker colour.
        assertEquals(yellow, ((android.graphics.drawable.ColorDrawable) verseRows(split, R.id.linearLayout2).get(0).getBackground()).getColor());
        // Only the selected verse is coloured. Verse 2 gets no colour key.
        assertNull(prefs.getString("cores_0_1_2", null));
    }

    @Test
    public void noteCopyAndShareHandTheSelectedVerseOn() throws Exception {
        installSecondVersion(null);
        YourAppMainActivityDrawer activity = startDrawer();
        MainSplitFragment split = (MainSplitFragment) currentReader(activity);
        // This clears earlier starts, so getNextStartedActivity returns the intent from the edit
        // button.
        shadowOf(activity).clearNextStartedActivities();

        verseRows(split, R.id.linearLayout1).get(2).performClick();
        split.getView().findViewById(R.id.icon_edit).performClick();
        Intent note = shadowOf(activity).getNextStartedActivity();
        assertEquals(AnotacoesNew.class.getName(), note.getComponent().getClassName());
        assertEquals("01O", note.getStringExtra("livrod"));
        assertEquals(1, note.getIntExtra("capd", 0));
        // The verse goes as a String extra while the chapter goes as an int.
        assertEquals("3", note.getStringExtra("verd"));
        assertEquals("Gênesis 1: 3", note.getStringExtra("shareText"));
        // Building the editor from the same intent checks that its title reads "Gênesis 1:3",
        // without the space that shareText has.
        AnotacoesNew editor = Robolectric.buildActivity(AnotacoesNew.class, note).setup().get();
        assertEquals("Gênesis 1:3", ((android.widget.TextView) editor.findViewById(R.id.tituloVerAnota)).getText().toString());

        verseRows(split, R.id.linearLayout1).get(0).performClick();
        split.getView().findViewById(R.id.icon_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Gênesis 1:1. No começo Deus fez os céus e a terra. - " + app.getString(R.string.app_name),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        verseRows(split, R.id.linearLayout1).get(1).performClick();
        split.getView().findViewById(R.id.icon_share).performClick();
        idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter options = dialog.getListView().getAdapter();
        // The share dialog lists four targets. Position 2 starts ShareImageActivity.
        assertEquals(4, options.getCount());
        assertEquals("Facebook", options.getItem(0));
        assertEquals("WhatsApp", options.getItem(1));
        dialog.getListView().performItemClick(null, 2, 2);
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), image.getComponent().getClassName());
        // Here both chapter and verse arrive as Strings, unlike the note intent.
        assertEquals("2", image.getStringExtra("verd"));
        assertEquals("1", image.getStringExtra("capd"));
    }

    @Test
    public void markingAChapterReadOpensCheckViewAndUnmarkingDoesNot() throws Exception {
        installSecondVersion(null);
        YourAppMainActivityDrawer activity = startDrawer();
        MainSplitFragment split = (MainSplitFragment) currentReader(activity);
        shadowOf(activity).clearNextStartedActivities();
        TextView read = split.getView().findViewById(com.tappx.sdk.android.R.id.hybrid);
        assertEquals(app.getString(R.string.progress_lido), read.getText().toString());

        // Marking sets the read flag, opens CheckViewActivity with a total of 1 for the book, and
        // switches the label to "not read".
        read.performClick();
        assertTrue(prefs.getBoolean("read_01O_1", false));
        Intent check = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckViewActivity.class.getName(), check.getComponent().getClassName());
        assertEquals("Gênesis", check.getStringExtra("livro"));
        assertEquals(1, check.getIntExtra("cap", 0));
        assertEquals(1, check.getIntExtra("readtotal", 0));
        assertEquals(app.getString(R.string.progress_naolido), read.getText().toString());

        // Unmarking clears the flag and resets the book's total to 0, and no activity starts.
        read.performClick();
        assertFalse(prefs.getBoolean("read_01O_1", true));
        assertEquals(0, prefs.getInt("readtotal_01O", -1));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void menuOpensFontVersionAndSearchAndTheDrawerHidesSearch() throws Exception {
        installSecondVersion(null);
        YourAppMainActivityDrawer activity = startDrawer();
        currentReader(activity);
        shadowOf(activity).clearNextStartedActivities();
        Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.imagebusca).isVisible());

        assertEquals(FontMainActivity.class.getName(), startedByMenu(activity, R.id.changeFont));
        assertEquals(LangSplitDialogActivity.class.getName(), startedByMenu(activity, R.id.changeVer));
        assertEquals(NewBuscaActivity.class.getName(), startedByMenu(activity, R.id.imagebusca));
    }

    // ---- audio ----

    @Test
    public void chapterAudioDownloadsPlaysAndContinuesWithTheNextChapter() throws Exception {
        installSecondVersion(null);
        List<String> requests = serveAudio();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        // ShadowMediaPlayer needs media info for each data source. Both chapters get 3,000 ms at
        // the paths where the download stores them.
        for (String chapter : new String[]{"1", "2"}) {
            File mp3 = new File(app.getExternalFilesDir(null), app.getPackageName() + "/acf/mp3/01O_" + chapter + ".mp3");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(mp3)), new ShadowMediaPlayer.MediaInfo(3_000, 0));
        }
        YourAppMainActivityDrawer activity = startDrawer();
        MainSplitFragment split = (MainSplitFragment) currentReader(activity);

        shadowOf(activity).clickMenuItem(R.id.imageaudio);
        Intent play = awaitAudioService(activity);
        // The task asks once for the length and once for the bytes.
        waitFor(() -> requests.size() >= 2);
        assertEquals(List.of("/audio/acf/16/01O_1.mp3", "/audio/acf/16/01O_1.mp3"), requests);
        // 1254 bytes is the whole served body, three 418-byte frames, written to the file the
        // player opens.
        assertEquals(1254, new File(app.getExternalFilesDir(null), app.getPackageName() + "/acf/mp3/01O_1.mp3").length());
        // The play intent is delivered by hand, because the started service does not run on its
        // own.
        service.get().onStartCommand(play, 0, 1);
        idle();
        assertTrue(service.get().isPlaying());
        // After one second the player bar is visible. Its title starts with the 12 characters
        // "Gênesis 1 - ".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, split.getView().findViewById(R.id.playeraudio).getVisibility());
        assertEquals("Gênesis 1 - ", ((TextView) split.getView().findViewById(R.id.tituloAudio)).getText().toString()
                .substring(0, 12));

        // At the end of the chapter the next one opens and its audio is fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // One second plus four passes the 3,000 ms length, so completion opens chapter 2 as a new
        // fragment.
        awaitNewSplit(activity, split);
        // Chapter 2's length and byte requests bring the total to 4, and the last one names 01O_2.
        waitFor(() -> requests.size() == 4);
        assertEquals(2, prefs.getInt("cap", 0));
        assertEquals("/audio/acf/16/01O_2.mp3", requests.get(3));
    }

    @Test
    public void nivAudioBoughtFromTheSplitReadersOfferPlaysAtTheNextTap() throws Exception {
        installSecondVersion(null);
        serveAudio();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        // The main version "niv" with book 19O makes the audio item offer the purchase dialog
        // instead of playing.
        prefs.edit().putString("versaob", "niv").putString("livro", "19O").commit();
        YourAppMainActivityDrawer activity = startDrawer();
        currentReader(activity);
        shadowOf(activity).clearNextStartedActivities();

        shadowOf(activity).clickMenuItem(R.id.imageaudio);
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Intent buy = shadowOf(activity).getNextStartedActivity();
        // setTestPurchase changes static state, so the finally block resets it and it cannot leak
        // into other tests.
        IabHelper.setTestPurchase(NivBuyFragment.SKU_NIV, "{}");
        try {
            // Setting up the purchase activity with the dialog's intent lets it process the test
            // purchase. After that, the next audio tap starts the service.
            Robolectric.buildActivity(NivLiveBuyActivity.class, buy).setup();
            idle();
            shadowOf(activity).clickMenuItem(R.id.imageaudio);
            awaitAudioService(activity);
        } finally {
            IabHelper.setTestPurchase(NivBuyFragment.SKU_NIV, null);
        }
    }

    // ---- helpers ----

    private YourAppMainActivityDrawer startDrawer() {
        // The service the reader binds to, as the system would hand it over.
        service = bindAudioService();
        // setup runs the activity through create, start, resume and visible. The idle that follows
        // runs the work it posted to the main looper.
        YourAppMainActivityDrawer activity = Robolectric.buildActivity(YourAppMainActivityDrawer.class).setup().get();
        idle();
        return activity;
    }

    /** The reader fragment the navigation host shows, once its chapter has loaded. */
    private Fragment currentReader(FragmentActivity activity) {
        // The reader is the primary navigation fragment of the host's child manager. It may be
        // null before navigation has happened.
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        Fragment reader = host.getChildFragmentManager().getPrimaryNavigationFragment();
        // Only the split reader is waited for, by polling until its second column has verse rows.
        // waitFor gives up after 1500 rounds of about 10 ms and returns anyway.
        if (reader instanceof MainSplitFragment) {
            waitFor(() -> !verseRows((MainSplitFragment) reader, R.id.linearLayout2).isEmpty());
        }
        return reader;
    }

    private MainSplitFragment awaitNewSplit(FragmentActivity activity, MainSplitFragment old) {
        idle();
        // The check is by identity, so only a new fragment instance ends the wait. If it times
        // out, the old fragment is returned and the assertions that follow fail.
        waitFor(() -> currentReader(activity) != old);
        return (MainSplitFragment) currentReader(activity);
    }

    private List<String> plainRows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Layout is needed so the RecyclerView binds rows. Only rows that fit the 480x800 window
        // are counted.
        layout(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Button children are skipped, so only TextView rows are collected.
            if (!(list.getChildAt(i) instanceof android.widget.Button)) {
                rows.add(((TextView) list.getChildAt(i)).getText().toString());
            }
        }
        return rows;
    }

    private static List<TextView> verseRows(MainSplitFragment split, int column) {
        List<TextView> rows = new ArrayList<>();
        // A fragment without a view yields an empty list, which keeps currentReader's wait going
        // instead of throwing.
        if (split.getView() == null) {
            return rows;
        }
        LinearLayout layout = split.getView().findViewById(column);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // The full-string match keeps rows like "5. Quinto." and drops headers and labels. The
            // dot does not match line breaks, so multi-line text is dropped too.
            if (child instanceof TextView && !(child instanceof android.widget.Button)
                    && ((TextView) child).getText().toString().matches("\\d+\\. .*")) {
                rows.add((TextView) child);
            }
        }
        return rows;
    }

    private static String row(MainSplitFragment split, int column, int index) {
        // If the column has fewer rows than index + 1, this throws and the test fails.
        return verseRows(split, column).get(index).getText().toString();
    }

    private static View colourButton(MainSplitFragment split, String label) {
        RecyclerView colours = split.getView().findViewById(R.id.recyclerViewCores);
        for (int i = 0; i < colours.getChildCount(); i++) {
            View item = colours.getChildAt(i);
            // The label is matched on floatColor's content description, and the click goes to
            // colorItem of the same item. Only laid-out items are searched.
            if (label.contentEquals(item.findViewById(R.id.floatColor).getContentDescription())) {
                return item.findViewById(R.id.colorItem);
            }
        }
        throw new AssertionError("no colour " + label);
    }

    private String startedByMenu(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        // If the item started nothing, getNextStartedActivity returns null and this line throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** databases/second.split holds the sample "arc" version, as choosing it as second version writes it. */
    private void installSecondVersion(String dropVerseOfGenesisOne) throws Exception {
        File file = app.getDatabasePath("second.split");
        // The databases directory may not exist yet in a fresh test application.
        file.getParentFile().mkdirs();
        // The asset is gzip data. Decompressing it gives the SQLite file the split reader opens as
        // its second version.
        try (InputStream in = new GZIPInputStream(app.getAssets().open("versions/arc.jpg"));
             OutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
        if (dropVerseOfGenesisOne != null) {
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
                // This deletes one verse of Genesis 1, so the two columns can differ in length.
                db.delete("bible", "livro = ? and capitulo = ? and versiculo = ?", new String[]{"01O", "1", dropVerseOfGenesisOne});
            }
        }
        // commit writes synchronously, so the activity built next sees split mode and the "arc"
        // second version.
        prefs.edit().putBoolean("split", true).putString("versaosplitCOD", "arc").putString("versaosplitNAME", "ARC").commit();
    }

}
