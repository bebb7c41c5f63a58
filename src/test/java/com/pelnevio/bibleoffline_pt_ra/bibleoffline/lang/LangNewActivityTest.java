/*
 * Drives the versions screen through Robolectric against a local HTTP server that answers every
 * version download with the bundled sample database from assets. setUp points the app's base-URL
 * system property at that server and signs out, so each test starts signed out with nothing
 * downloaded; tests that need a user sign in themselves, before or after the tap. Helpers find a
 * tab's fragment, lay out its RecyclerView so rows exist, and click a row by position. Downloads
 * finish on another thread, so waitForStart alternates main-looper idling with real sleeps until
 * the reader is started. Results are checked through the Options preferences, the versions
 * directory and the databases directory.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.android.vending.billing.util.IabHelper;
import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.mensagem.BuyMsgActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** The versions screen: download and select a version, split view's second version, chapter audio downloads. */
@RunWith(RobolectricTestRunner.class)
public class LangNewActivityTest {

    /**
     * Created in setUp on a port the OS picks and stopped in tearDown, so each test gets its own
     * server.
     */
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric reports a permission as denied until it is granted, so this grant lets
        // storage-gated paths of the screen run.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        byte[] arc = readAsset("versions/arc.jpg");
        // Port 0 lets the OS choose a free port and backlog 0 takes the system default; the chosen
        // port is read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The sample version's database serves as any version's download.
        server.createContext("/versions/", exchange -> {
            // A length above zero makes the response fixed-length rather than chunked, so the
            // client reads exactly the asset's bytes.
            exchange.sendResponseHeaders(200, arc.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(arc);
            }
        });
        server.start();
        // Download and audio URLs in these tests are built from this property;
        // tappingABookEnqueuesItsChapterAudio checks that prefix directly.
        System.setProperty("bibleoffline.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort());
        // Makes signed-out the starting state; tests that need a user call updateCurrentUser
        // themselves.
        FirebaseAuth.getInstance().signOut();
        databasesDir(); // made at the app's start (Splash opens the bible database)
    }

    @After
    public void tearDown() {
        // stop(0) closes at once without waiting for exchanges in progress, and clearing the
        // property keeps it from pointing at this stopped server in later tests.
        server.stop(0);
        System.clearProperty("bibleoffline.baseUrl");
    }

    @Test
    public void signedInUserDownloadsAVersionAndTheReaderShowsItsText() throws Exception {
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("u1", "password", "Ana", "ana@example.com"));
        LangNewActivity screen = Robolectric.buildActivity(LangNewActivity.class).setup().get();

        // Row 2 of the full list is ARC, the licensed version; with a user already signed in, the
        // tap downloads it straight away instead of asking for sign-in.
        row(list(screen, LanguageListFragment.class), 2).performClick();
        Intent main = waitForStart(screen);

        // The downloaded file keeps the served name arc.jpg, and the chosen version is stored
        // under versaob.
        assertTrue(new File(versionsDir(), "arc.jpg").exists());
        assertEquals("arc", options().getString("versaob", ""));
        assertEquals(YourAppMainActivityDrawer.class.getName(), main.getComponent().getClassName());
        // The reader is built from the very intent the screen started, so the handoff is checked
        // along with the file.
        Activity reader = Robolectric.buildActivity(YourAppMainActivityDrawer.class, main).setup().get();
        // 40 rounds of 200 ms give the reader eight seconds of main-looper time to load and show
        // the chapter.
        idle(40);
        assertTrue(screenText(reader.getWindow().getDecorView()).contains("Em o princípio criou Deus"));
    }

    @Test
    public void signedOutLicensedVersionAsksSignInAndResumesTheDownloadAfterIt() throws Exception {
        LangNewActivity screen = Robolectric.buildActivity(LangNewActivity.class).setup().get();

        // Signed out, the same tap only starts sign-in for a result; nothing is downloaded until
        // that result comes back.
        row(list(screen, LanguageListFragment.class), 2).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(101, signIn.requestCode);
        // The tapped row is kept in positionlang so the download can resume for it after sign-in;
        // 2 is the row tapped above.
        assertEquals(2, options().getInt("positionlang", -1));
        assertTrue(!new File(versionsDir(), "arc.jpg").exists());

        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("u1", "password", "Ana", "ana@example.com"));
        // Delivering RESULT_OK to the same screen instance, with a user now signed in, is what
        // resumes the download.
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        assertNotNull(waitForStart(screen));
        assertEquals("arc", options().getString("versaob", ""));
    }

    @Test
    public void aLicensedVersionTappedInTheSplitTabIsTheOneInstalledAfterSignIn() throws Exception {
        copyAsset("versions/arc.jpg", new File(versionsDir(), "arc.jpg"));
        // tabselect 1 opens the split tab instead of the full list; seeding ARC's file first is
        // what gives that tab its second row.
        LangNewActivity screen = Robolectric.buildActivity(LangNewActivity.class,
                new Intent().putExtra("tabselect", 1)).setup().get();

        // The split tab lists only the versions on the device: ACF, then ARC.
        row(list(screen, VersionsFragment.class), 1).performClick();
        // The split tab's tap takes the same sign-in route, with request code 101.
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(101, signIn.requestCode);

        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("u1", "password", "Ana", "ana@example.com"));
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        assertNotNull(waitForStart(screen));
        // Row 1 of this tab is ARC, while row 1 of the full list is the bundled version, so the
        // stored arc shows the resumed install followed the split tab's tap.
        assertEquals("arc", options().getString("versaob", ""));
    }

    @Test
    public void longPressErasesADownloadedVersionButNotTheBundledOne() throws Exception {
        copyAsset("versions/arc.jpg", new File(versionsDir(), "arc.jpg"));
        LangNewActivity screen = Robolectric.buildActivity(LangNewActivity.class).setup().get();
        RecyclerView versions = list(screen, LanguageListFragment.class);

        // Row 1 is the bundled version: its long press must open no dialog, which the null latest
        // dialog confirms, since Robolectric clears that record for each test.
        row(versions, 1).performLongClick();
        assertEquals(null, ShadowDialog.getLatestDialog());
        // Row 2 is the seeded ARC; its long press asks for confirmation and the positive button
        // erases the file.
        row(versions, 2).performLongClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // One idle round lets the work posted by the click run, including the screen's restart.
        idle(1);

        assertTrue(!new File(versionsDir(), "arc.jpg").exists());
        // The erase ends with the screen starting a new copy of itself.
        assertEquals(LangNewActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchFiltersTheVersionList() {
        LangNewActivity screen = Robolectric.buildActivity(LangNewActivity.class).setup().get();
        LanguageListFragment tab = fragment(screen, LanguageListFragment.class);
        RecyclerView versions = tab.getView().findViewById(R.id.myList);

        // Called directly, as a SearchView would call it, so no menu or search widget is needed;
        // an empty query must bring back all seven rows.
        tab.onQueryTextChange("KING");
        assertEquals(1, versions.getAdapter().getItemCount());
        tab.onQueryTextChange("");
        assertEquals(7, versions.getAdapter().getItemCount());
    }

    @Test
    public void splitSwitchOnAndSecondVersionWritesTheSplitDatabase() throws Exception {
        copyAsset("versions/arc.jpg", new File(versionsDir(), "arc.jpg"));
        LangNewActivity screen = Robolectric.buildActivity(LangNewActivity.class).setup().get();
        View tab = fragment(screen, VersionsFragment.class).getView();

        ((SwitchCompat) tab.findViewById(R.id.switch1)).setChecked(true);
        // Turning the switch on opens a picker of second versions, listing the two on the device:
        // the bundled one and the seeded ARC.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        assertEquals(2, choices.getAdapter().getCount());
        // performItemClick goes through the dialog list's click listener, the same path as a tap
        // on the row.
        shadowOf(choices).performItemClick(1);

        assertTrue(new File(databasesDir(), "second.split").length() > 0);
        assertTrue(options().getBoolean("split", false));
        assertEquals("arc", options().getString("versaosplitCOD", ""));
        assertEquals("splitscreen", shadowOf(screen).getNextStartedActivity().getStringExtra("classw"));

        ((SwitchCompat) tab.findViewById(R.id.switch1)).setChecked(false);
        // The read defaults to true, so a missing key fails the check just as a stored true would.
        assertTrue(!options().getBoolean("split", true));
    }

    @Test
    public void aVersionFileWithATwoLetterIdStillOpensTheVersionsTab() throws Exception {
        // ARC's data is copied under the two-letter name ra.jpg; the tab only has to build its
        // list without failing on the shorter id.
        copyAsset("versions/arc.jpg", new File(versionsDir(), "ra.jpg"));
        LangNewActivity screen = Robolectric.buildActivity(LangNewActivity.class).setup().get();
        assertNotNull(fragment(screen, VersionsFragment.class).getView().findViewById(R.id.myList));
    }

    @Test
    public void splitDialogPicksTheSecondVersion() throws Exception {
        copyAsset("versions/arc.jpg", new File(versionsDir(), "arc.jpg"));
        // Like the switch's picker, this standalone dialog lists two rows here: the bundled
        // version and the seeded ARC.
        LangSplitDialogActivity screen = Robolectric.buildActivity(LangSplitDialogActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());

        shadowOf(list).performItemClick(1);

        assertTrue(new File(databasesDir(), "second.split").length() > 0);
        assertTrue(options().getBoolean("split", false));
        // This path is checked for the stored display name in capitals, where the switch path was
        // checked for the lowercase code.
        assertEquals("ARC", options().getString("versaosplitNAME", ""));
    }

    @Test
    public void tappingABookEnqueuesItsChapterAudio() {
        // tabselect 2 opens the audio tab.
        LangNewActivity screen = Robolectric.buildActivity(LangNewActivity.class,
                new Intent().putExtra("tabselect", 2)).setup().get();

        // The tap enqueues DownloadManager requests rather than downloading anything itself.
        row(list(screen, BibleAudioDownloadFragment.class), 0).performClick();

        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Robolectric's DownloadManager shadow records requests without running them, so the count
        // and the first request's URL can be read back.
        assertEquals(50, shadowOf(downloads).getRequestCount());
        assertEquals(System.getProperty("bibleoffline.baseUrl") + "/audio/acf/16/01O_1.mp3",
                shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void unpaidMsgAndNivFromTheListReachTheirPurchaseScreens() throws Exception {
        LangNewActivity screen = Robolectric.buildActivity(LangNewActivity.class).setup().get();
        RecyclerView versions = list(screen, LanguageListFragment.class);

        // Row 3 is MSG; with no purchase recorded the tap opens its buy screen and downloads
        // nothing.
        row(versions, 3).performClick();
        assertEquals(BuyMsgActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!new File(versionsDir(), "msgpt.jpg").exists());

        // NIV's text downloads like any version; its audio stays behind the NIV purchase.
        row(versions, 6).performClick();
        // Row 6, the last of the seven, is NIV; waitForStart drops any other started intents while
        // it looks for the reader.
        assertNotNull(waitForStart(screen));
        assertEquals("niv", options().getString("versaob", ""));
        // A fresh screen on the audio tab, with NIV now the selected version, is expected to hold
        // a single row.
        LangNewActivity audio = Robolectric.buildActivity(LangNewActivity.class,
                new Intent().putExtra("tabselect", 2)).setup().get();
        RecyclerView books = list(audio, BibleAudioDownloadFragment.class);
        assertEquals(1, books.getAdapter().getItemCount());

        // Tapping it must enqueue nothing and start a screen with classw nivlivebuy instead.
        row(books, 0).performClick();

        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(downloads).getRequestCount());
        assertEquals("nivlivebuy", shadowOf(audio).getNextStartedActivity().getStringExtra("classw"));
    }

    @Test
    public void msgOwnedOnItsBuyScreenInstallsOnTheNextTapOfTheSameList() throws Exception {
        // The controller is kept so the list screen can be paused and resumed around the buy
        // screen.
        ActivityController<LangNewActivity> controller = Robolectric.buildActivity(LangNewActivity.class).setup();
        LangNewActivity screen = controller.get();
        row(list(screen, LanguageListFragment.class), 3).performClick();
        Intent buy = shadowOf(screen).getNextStartedActivity();
        // Marks the MSG product as owned with an empty JSON purchase, so the buy screen started
        // next finds it owned.
        IabHelper.setTestPurchase(BuyMsgActivity.SKU_MSG, "{}");
        try {
            // The same list instance is tapped again after resume, so the purchase must be picked
            // up without rebuilding the screen.
            controller.pause();
            // Built from the intent the list screen sent, so it starts exactly as the tap would
            // have started it.
            Robolectric.buildActivity(BuyMsgActivity.class, buy).setup();
            idle(1);
            controller.resume();

            row(list(screen, LanguageListFragment.class), 3).performClick();
            assertNotNull(waitForStart(screen));
            assertEquals("msgpt", options().getString("versaob", ""));
        } finally {
            // The purchase is set through a static call, so it is reset in finally to keep it out
            // of later tests even when an assert fails.
            IabHelper.setTestPurchase(BuyMsgActivity.SKU_MSG, null);
        }
    }

    /**
     * The app's settings file, from which these tests read every stored choice.
     */
    private SharedPreferences options() {
        return app.getSharedPreferences("Options", Context.MODE_PRIVATE);
    }

    private File versionsDir() {
        // Versions sit under the external files dir in a subfolder named after the package; mkdirs
        // lets a test seed a file before the screen has ever run.
        File dir = new File(app.getExternalFilesDir(null), app.getPackageName() + "/versions");
        dir.mkdirs();
        return dir;
    }

    private File databasesDir() {
        // The databases folder beside filesDir, where Android keeps app databases by default;
        // created so second.split can be written and checked.
        File dir = new File(app.getFilesDir().getParentFile(), "databases");
        dir.mkdirs();
        return dir;
    }

    private static <T extends Fragment> T fragment(LangNewActivity screen, Class<T> type) {
        // Five idle rounds let pager and fragment transactions commit, so the fragment and its
        // view exist before the search.
        idle(5);
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static RecyclerView list(LangNewActivity screen, Class<? extends Fragment> type) {
        RecyclerView list = fragment(screen, type).getView().findViewById(R.id.myList);
        // An exact 480 by 4000 pass makes the RecyclerView bind and lay out its rows; without it
        // findViewHolderForAdapterPosition finds nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // Only rows bound by the last layout have a holder; any other position throws a
        // NullPointerException here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Lets the download run on its thread and its result reach the main thread; returns the screen then started. */
    private static Intent waitForStart(Activity screen) throws InterruptedException {
        // 200 rounds of 200 ms of looper time plus a 25 ms real sleep give the download thread
        // about five seconds of wall time.
        for (int i = 0; i < 200; i++) {
            idle(1);
            Intent next = shadowOf(screen).getNextStartedActivity();
            // Each call pops one started intent, so intents for other screens are consumed while
            // waiting.
            if (next != null && next.getComponent().getClassName().equals(YourAppMainActivityDrawer.class.getName())) return next;
            Thread.sleep(25);
        }
        throw new AssertionError("nothing started");
    }

    private static void idle(int times) {
        for (int i = 0; i < times; i++) {
            // idleFor moves the main looper's clock on by 200 ms and runs every task due by then,
            // delayed posts included.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        }
    }

    private static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        // Every TextView, Buttons included, adds its text and a newline.
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            // An unlaid RecyclerView has no row views yet, so the list is laid out before its
            // children are walked.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
        }
        // A RecyclerView is a ViewGroup too, so after layout its rows are walked here.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(screenText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    private byte[] readAsset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // transferTo copies until end of stream, so the whole asset ends up in memory.
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private void copyAsset(String name, File to) throws Exception {
        // FileOutputStream truncates an existing file, so a seeded version is replaced whole.
        try (FileOutputStream out = new FileOutputStream(to)) {
            out.write(readAsset(name));
        }
    }
}
