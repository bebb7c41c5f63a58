/*
 * Drives the reading-plan screens end to end under Robolectric, mostly with the sample plan
 * "all365day", which has three days. Most tests build a screen from an intent made by planIntent,
 * let the main looper run, click views and then check the "Options" preferences, the next started
 * activity or service, scheduled alarms or posted notifications. Progress is kept in keys of the
 * form plan_day_step (for example "all365day_1_0" is the first reading of the second day) plus
 * plan_date for the start time, so tests seed and read those keys directly. settle and rows wait
 * for the reader's list and flatten it to text for comparison.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.android.vending.billing.util.IabHelper;
import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.ImagemPlanoActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.VideoPlanoActivity;
import com.pelnevio.bibleoffline_pt_ra.android.resources.AudioPlaybackService;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy.NivBuyFragment;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.squareup.picasso.PicassoProvider;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The plan screens: start a plan, read a step, check the progress. */
@RunWith(RobolectricTestRunner.class)
public class PlanScreensTest {
    /**
     * The application context; Robolectric gives each test a fresh one, so these preferences start
     * empty in every test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The "Options" file where the plan screens keep start dates, read marks, bookmarks and flags
     * such as "pushplanoF", "modo" and "versaob"; mode 0 is MODE_PRIVATE.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("Options", 0);

    @Before
    public void setUp() {
        // Registers Picasso's content provider, which Picasso relies on for its context, before
        // any screen that loads images is built.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The reader binds the audio service on start; the host hands it the service's binder.
        AudioPlaybackService service = Robolectric.buildService(AudioPlaybackService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioPlaybackService.class), service.onBind(new Intent()));
    }

    /**
     * Builds an intent that opens the given screen on the plan named by the id string, passed
     * under EXTRA_PLANO; callers add day, step and model extras as they need.
     */
    static Intent planIntent(Class<?> screen, String plan) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, plan);
        return intent;
    }

    /**
     * Runs every task queued on the main looper, so posted work such as tab setup or dialog
     * callbacks finishes before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startingAPlanStoresItsStartDateAndShowsOneTabADayWithTheDaysReadings() {
        // Taken before the screen opens, so a start date stored on opening must be at or after
        // this instant.
        long before = System.currentTimeMillis();
        ReflexaoTextoActivityAnimation activity = Robolectric.buildActivity(ReflexaoTextoActivityAnimation.class,
                planIntent(ReflexaoTextoActivityAnimation.class, "all365day")).setup().get();
        idle();
        assertTrue(prefs.getLong("all365day_date", 0) >= before);
        TabLayout tabs = activity.findViewById(R.id.tabanim_tabs);
        // One tab a day: three tabs for the three-day sample plan, each tab's text starting with
        // the day number and a newline.
        assertEquals(3, tabs.getTabCount());
        assertTrue(tabs.getTabAt(0).getText().toString().startsWith("1\n"));
        ViewPager pager = activity.findViewById(R.id.tabanim_viewpager);
        assertEquals(0, pager.getCurrentItem());
        // The first fragment is the day on tab 0 and must be a PlanoDaysFragment holding that
        // day's readings.
        Fragment day = activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(day instanceof PlanoDaysFragment);
        RecyclerView list = day.requireView().findViewById(R.id.recyclerView);
        // Measuring and laying out by hand creates the view holders that
        // findViewHolderForAdapterPosition needs; without it that call returns null. The
        // 2000-pixel height leaves room for both rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // Day 1 of the sample plan has two readings, the first being Gênesis 1.
        assertEquals(2, list.getAdapter().getItemCount());
        TextView first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textViewBook);
        assertEquals("Gênesis 1", first.getText().toString());
    }

    /** Lets the reader's database task finish and lays its list out. */
    public static RecyclerView settle(android.app.Activity activity) throws InterruptedException {
        // Polls up to 500 times with 20 ms sleeps, about ten seconds at most, running the looper
        // each time; it never stops before pass 40, and after that stops as soon as the list
        // exists with an adapter holding rows.
        for (int i = 0; i < 500; i++) {
            idle();
            RecyclerView shown = activity.findViewById(R.id.recyclerView);
            if (i >= 40 && shown != null && shown.getAdapter() != null && shown.getAdapter().getItemCount() > 0) break;
            Thread.sleep(20);
        }
        // The list is looked up again after the loop because it may not have existed on early
        // passes; the 4000-pixel height lays out every row so each has a view holder.
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The text of each row of the reader's list, one line a row. */
    static String rows(RecyclerView list) {
        // Expects the list to be laid out already, as settle leaves it; a row without a verse_text
        // view adds an empty line, so there is still one line per adapter position.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView row = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.verse_text);
            text.append(row == null ? "" : row.getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void readingAStepShowsItsVersesAndTheNextButtonMarksItAndOpensTheNextStep() throws Exception {
        // Opens the reader directly on day 0, step 0 of the sample plan.
        Intent intent = planIntent(NewPlanoTexto.class, "all365day");
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, 0);
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0);
        NewPlanoTexto activity = Robolectric.buildActivity(NewPlanoTexto.class, intent).setup().get();
        RecyclerView list = settle(activity);
        // Non-breaking spaces in the rendered verses become plain spaces so the expected text,
        // four spaces of indentation then the verse number, can be written with ordinary spaces.
        String text = rows(list).replace('\u00a0', ' ');
        assertTrue(text, text.startsWith("    1 No começo Deus fez os céus e a terra.\n    2 A terra"));

        // The next button has three effects: it stores the mark under plan_day_step, starts the
        // same screen on step 1 of the same day, and finishes this one.
        activity.findViewById(R.id.fabava).performClick();
        assertTrue(prefs.getBoolean("all365day_0_0", false));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewPlanoTexto.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goingBackOnTheFirstStepThenNextStillMarksItAndOpensTheSecond() throws Exception {
        Intent intent = planIntent(NewPlanoTexto.class, "all365day");
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0);
        NewPlanoTexto activity = Robolectric.buildActivity(NewPlanoTexto.class, intent).setup().get();
        settle(activity);
        // The back click must leave the screen's step intact, so the next click still marks step 0
        // and opens step 1.
        activity.findViewById(R.id.backButton).performClick();
        activity.findViewById(R.id.fabava).performClick();
        assertTrue(prefs.getBoolean("all365day_0_0", false));
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, -1));
    }

    @Test
    public void selectedVersesShowTheToolBarWhoseBookmarkAndNotesButtonsActOnThem() throws Exception {
        prefs.edit().putInt("modo", 1).commit(); // dark: a selected verse's heading must read on its grey
        Intent intent = planIntent(NewPlanoTexto.class, "all365day");
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0);
        NewPlanoTexto activity = Robolectric.buildActivity(NewPlanoTexto.class, intent).setup().get();
        RecyclerView list = settle(activity);
        View bar = activity.findViewById(R.id.bottomBar);
        // With no verse selected the tool bar is hidden; tapping row 1 selects verse 2 and shows
        // the bar.
        assertEquals(View.GONE, bar.getVisibility());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Settling again lets the rebind after selection finish before the row's background is
        // read; a selected row is painted light grey.
        list = settle(activity);
        assertEquals(android.graphics.Color.LTGRAY,
                ((android.graphics.drawable.ColorDrawable) list.findViewHolderForAdapterPosition(1).itemView.getBackground()).getColor());
        activity.findViewById(R.id.toolBookmark).performClick();
        // The bookmark key is bookmark_book_chapter_verse, here book index 0, chapter 1, verse 2;
        // the value starts with the reference and ends with the verse text, and saving it clears
        // the selection so the bar hides.
        String bookmark = prefs.getString("bookmark_0_1_2", "");
        assertTrue(bookmark, bookmark.startsWith("Gênesis 1:") && bookmark.endsWith("2 A terra estava vazia, e havia trevas sobre o abismo."));
        assertEquals(View.GONE, bar.getVisibility());

        list = settle(activity);
        // Row 0 is verse 1, which carries the heading "A criação"; selecting it puts that heading
        // on the grey, where it is expected in black.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        list = settle(activity);
        TextView heading = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.verse_title);
        assertEquals("A criação", heading.getText().toString());
        assertEquals(android.graphics.Color.BLACK, heading.getCurrentTextColor());
        // The notes button opens AnotacoesNew for the selected verse, passing the book code "01O"
        // as livrod and the verse number as verd.
        activity.findViewById(R.id.toolNotes).performClick();
        Intent notes = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.anotacoes.AnotacoesNew.class.getName(),
                notes.getComponent().getClassName());
        assertEquals("01O", notes.getStringExtra("livrod"));
        assertEquals("1", notes.getStringExtra("verd"));
    }

    /**
     * Returns the text of the TextView with the given id on the activity.
     */
    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theProgressScreenCountsTheDaysWhoseFirstReadingIsMarked() {
        // A start date of now makes today day 1, and marking only day 0's first reading counts
        // that day as read: one of three days gives the rounded 33%.
        prefs.edit().putLong("all365day_date", System.currentTimeMillis()).putBoolean("all365day_0_0", true).commit();
        ReflexaoTextoActivityAnimation overview = Robolectric.buildActivity(ReflexaoTextoActivityAnimation.class,
                planIntent(ReflexaoTextoActivityAnimation.class, "all365day")).setup().get();
        // The overview's days-left view starts CheckPlanoActivity; the started intent is replayed
        // to build that screen.
        overview.findViewById(R.id.diasfaltaplano).performClick();
        CheckPlanoActivity activity = Robolectric.buildActivity(CheckPlanoActivity.class,
                shadowOf(overview).getNextStartedActivity()).setup().get();
        assertEquals("Dia 1 de 3 · 33% lido", text(activity, R.id.check_subtitle));
        assertEquals("Plano em dia", text(activity, R.id.check_misseddays));
        // No missed days, so the missed-days list is empty.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.check_recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void daysMissedSinceTheStartAreListedAndCatchingUpMarksThemAndMovesTheStart() {
        // Moving the start two days back makes today day 3, with days 1 and 2 unread and so listed
        // as missed.
        long twoDaysBack = ThemeHelper.addDays(new java.util.Date(), -2).getTime();
        prefs.edit().putLong("all365day_date", twoDaysBack).commit();
        CheckPlanoActivity activity = Robolectric.buildActivity(CheckPlanoActivity.class,
                planIntent(CheckPlanoActivity.class, "all365day")).setup().get();
        assertEquals("Dia 3 de 3 · 0% lido", text(activity, R.id.check_subtitle));
        assertEquals("2 dias atrasados", text(activity, R.id.check_misseddays));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.check_recyclerview)).getAdapter().getItemCount());

        // Catch up to day 2: every reading of days 1 and 2 is marked, and day 2 becomes today.
        activity.findViewById(R.id.check_advance).performClick();
        idle();
        androidx.appcompat.app.AlertDialog dialog =
                (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The catch-up dialog offers three entries, as many as the plan has days; item 1 is the
        // second day.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog.getListView()).performItemClick(1);
        idle();
        assertTrue(prefs.getBoolean("all365day_0_0", false) && prefs.getBoolean("all365day_0_1", false));
        assertTrue(prefs.getBoolean("all365day_1_0", false) && prefs.getBoolean("all365day_1_1", false));
        // Day index 2 is left untouched, not even written as false.
        assertFalse(prefs.contains("all365day_2_0"));
        // Comparing by startOfDay ignores the time within the day, so the check holds whatever
        // clock time the screen stores for yesterday.
        assertEquals(ThemeHelper.startOfDay(ThemeHelper.addDays(new java.util.Date(), -1)),
                ThemeHelper.startOfDay(new java.util.Date(prefs.getLong("all365day_date", 0))));
        // The screen returns result code 365 with a "restart" extra set to true to whatever
        // started it.
        assertEquals(365, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("restart", false));
    }

    @Test
    public void aMissedDayIsReportedEvenWhenTodaysReadingIsDone() {
        long twoDaysBack = ThemeHelper.addDays(new java.util.Date(), -2).getTime();
        // Start two days back makes today day index 2; indexes 1 and 2 are read but index 0 is
        // not, so exactly one day counts as missed.
        prefs.edit().putLong("all365day_date", twoDaysBack)
                .putBoolean("all365day_1_0", true).putBoolean("all365day_2_0", true).commit();
        CheckPlanoActivity activity = Robolectric.buildActivity(CheckPlanoActivity.class,
                planIntent(CheckPlanoActivity.class, "all365day")).setup().get();
        assertEquals("1 dias atrasados", text(activity, R.id.check_misseddays));
    }

    /** The screen the overview's "read" button opens on the given day of a plan. */
    static Intent openedFromOverview(String plan, int day) {
        // Builds the overview, idles so its tabs exist, selects the day's tab and clicks the read
        // button, returning the intent that click started.
        ReflexaoTextoActivityAnimation overview = Robolectric.buildActivity(ReflexaoTextoActivityAnimation.class,
                planIntent(ReflexaoTextoActivityAnimation.class, plan)).setup().get();
        idle();
        ((TabLayout) overview.findViewById(R.id.tabanim_tabs)).getTabAt(day).select();
        overview.findViewById(R.id.floatingActionButton).performClick();
        return shadowOf(overview).getNextStartedActivity();
    }

    @Test
    public void devotionalPlansOpenTheDevotionalFirstAndReadingItMarksItAndGoesOnToTheReadings() {
        // The sample plan opens its readings directly; "marriage" opens the devotional on day 0
        // but the readings on day 1, and "conhecendojesus" has a devotional on day 1.
        assertEquals(NewPlanoTexto.class.getName(), openedFromOverview("all365day", 0).getComponent().getClassName());
        assertEquals(DevPlanoTextoActivity.class.getName(), openedFromOverview("marriage", 0).getComponent().getClassName());
        assertEquals(NewPlanoTexto.class.getName(), openedFromOverview("marriage", 1).getComponent().getClassName());
        Intent devotional = openedFromOverview("conhecendojesus", 1);
        assertEquals(DevPlanoTextoActivity.class.getName(), devotional.getComponent().getClassName());

        DevPlanoTextoActivity activity = Robolectric.buildActivity(DevPlanoTextoActivity.class, devotional).setup().get();
        assertEquals("Vinde e vede: os primeiros discípulos seguem Jesus.",
                text(activity, R.id.devocional).trim());
        // Reading the devotional stores plan_devotional_day as true and opens the readings of the
        // same day at step 0.
        activity.findViewById(R.id.fabava).performClick();
        assertTrue(prefs.getBoolean("conhecendojesus_devotional_1", false));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewPlanoTexto.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, -1));
        assertEquals(0, next.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, -1));
    }

    @Test
    public void theReminderPostsOnThePlanChannelAndOpensThePlansOnlyWhenSwitchedOn() {
        // The alarm intent carries the notification id and the plan title the receiver shows.
        Intent alarm = new Intent(context, Notification_Plano_Receiver.class)
                .putExtra("notId", 7).putExtra("titPlano", "A Bíblia em um ano");
        android.app.NotificationManager manager =
                (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With "pushplanoF" unset the receiver posts nothing.
        new Notification_Plano_Receiver().onReceive(context, alarm);
        assertEquals(0, shadowOf(manager).size());

        // Setting the flag to 1 turns reminders on; the notification is then posted under the id
        // from notId, on channel "plano", with the plan title in its text.
        prefs.edit().putInt("pushplanoF", 1).commit();
        new Notification_Plano_Receiver().onReceive(context, alarm);
        android.app.Notification posted = shadowOf(manager).getNotification(7);
        assertEquals("plano", posted.getChannelId());
        assertTrue(shadowOf(posted).getContentText().toString().contains("A Bíblia em um ano"));
        // The content intent opens the main drawer screen with classw "newplano", the plans
        // section.
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer.class.getName(),
                opens.getComponent().getClassName());
        assertEquals("newplano", opens.getStringExtra("classw"));
    }

    /** A step screen of an online-style plan: one item of the given kind on the given day of a 3-day plan. */
    static Intent stepIntent(Class<?> screen, String kind, int day) {
        // A single step whose namecod picks its kind, "imagem" or "video" below; the name and note
        // are fixed sample values.
        app.model.ListItemInfo item = new app.model.ListItemInfo();
        item.setNamecod(kind);
        item.setName("Passo");
        item.setNota("J7sgH1qfZVY");
        Intent intent = planIntent(screen, "all365day");
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, day);
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0);
        // The plan is declared three days long, so day index 2 is the last day, and with one item
        // its only step is the last step.
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, 3);
        intent.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL,
                new java.util.ArrayList<>(java.util.Collections.singletonList(item)));
        return intent;
    }

    @Test
    public void startingAPlanWithRemindersOnSetsTheAlarmAndFinishingTheLastStepOfTheLastDayRemovesIt() {
        android.app.AlarmManager alarms = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        prefs.edit().putInt("pushplanoF", 1).commit();
        // Opening the overview with reminders on schedules exactly one alarm.
        Robolectric.buildActivity(ReflexaoTextoActivityAnimation.class,
                planIntent(ReflexaoTextoActivityAnimation.class, "all365day")).setup();
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        ImagemPlanoActivity image = Robolectric.buildActivity(ImagemPlanoActivity.class,
                stepIntent(ImagemPlanoActivity.class, "imagem", 1)).setup().get();
        // Finishing the step of day index 1 marks it and closes the screen, while the alarm stays
        // scheduled.
        image.findViewById(R.id.fabava).performClick();
        assertTrue(prefs.getBoolean("all365day_1_0", false));
        assertTrue(image.isFinishing());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        image = Robolectric.buildActivity(ImagemPlanoActivity.class,
                stepIntent(ImagemPlanoActivity.class, "imagem", 2)).setup().get();
        // Finishing the last step of the last day cancels the alarm.
        image.findViewById(R.id.fabava).performClick();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

        // Dropping the start date and reopening the overview starts the plan again; a video step
        // on the last day must then mark itself and leave no alarm.
        prefs.edit().remove("all365day_date").commit();
        Robolectric.buildActivity(ReflexaoTextoActivityAnimation.class,
                planIntent(ReflexaoTextoActivityAnimation.class, "all365day")).setup();
        VideoPlanoActivity video = Robolectric.buildActivity(VideoPlanoActivity.class,
                stepIntent(VideoPlanoActivity.class, "video", 2)).setup().get();
        video.findViewById(R.id.fabava).performClick();
        assertTrue(prefs.getBoolean("all365day_2_0", false));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void removingAPlanClearsItsProgressAndCancelsItsReminder() {
        android.app.AlarmManager alarms = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Reminders on and one read mark, so removal has both an alarm and progress to clear.
        prefs.edit().putInt("pushplanoF", 1).putBoolean("all365day_0_0", true).commit();
        ReflexaoTextoActivityAnimation overview = Robolectric.buildActivity(ReflexaoTextoActivityAnimation.class,
                planIntent(ReflexaoTextoActivityAnimation.class, "all365day")).setup().get();
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // Removal goes through the options handler directly with a fake item carrying the
        // removeplano id; it must report handled, delete the plan's marks and start date, cancel
        // the alarm and reopen the plans list.
        assertTrue(overview.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.removeplano)));
        assertFalse(prefs.contains("all365day_0_0") || prefs.contains("all365day_date"));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals("newplano", shadowOf(overview).getNextStartedActivity().getStringExtra("classw"));

        // An online plan opened on its welcome screen with progress "2" also schedules a reminder,
        // and removing it deletes its start date and cancels the alarm.
        Intent online = planIntent(com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.BoasVindasAnimation.class, "internet_teste");
        online.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_PROGRESS, "2");
        android.app.Activity welcome = Robolectric.buildActivity(
                com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.BoasVindasAnimation.class, online).setup().get();
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(welcome.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.removeplano)));
        assertFalse(prefs.contains("internet_teste_date"));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void playingAnUnpaidNivChapterAsksToBuyAndPlaysOnceBoughtOnTheBuyPanel() throws Exception {
        prefs.edit().putString("versaob", "niv").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = planIntent(NewPlanoTexto.class, "all365day");
        // Opens step 1 of day 0 with the NIV version chosen and read-storage permission granted.
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 1);
        NewPlanoTexto activity = Robolectric.buildActivity(NewPlanoTexto.class, intent).setup().get();
        settle(activity);
        activity.findViewById(R.id.playButton).performClick();
        // Playing without the purchase must show a dialog asking to buy.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The store holds the purchase, so the buy panel finds it owned.
        IabHelper.setTestPurchase(NivBuyFragment.SKU_NIV, "{}");
        // The finally block clears the fake purchase so it cannot leak into other tests.
        try {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.coordinatorLayout);
            assertTrue(String.valueOf(shown), shown instanceof NivBuyFragment);

            // Closing the buy panel returns to the reader; a one-byte file is then written under
            // the app's external files directory at the path this test expects the player to find
            // for the chapter.
            activity.getSupportFragmentManager().popBackStackImmediate();
            File mp3 = new File(context.getExternalFilesDir(null), context.getPackageName() + "/niv/mp3/43N_1.mp3");
            mp3.getParentFile().mkdirs();
            java.nio.file.Files.write(mp3.toPath(), new byte[]{0});
            activity.findViewById(R.id.playButton).performClick();
            Intent play;
            // Started services are drained in order until one with action "action_play" appears;
            // null means none was started with that action.
            do {
                play = shadowOf(activity).getNextStartedService();
            } while (play != null && !"action_play".equals(play.getAction()));
            assertNotNull("the chapter did not play", play);
        } finally {
            IabHelper.setTestPurchase(NivBuyFragment.SKU_NIV, null);
        }
    }
}
