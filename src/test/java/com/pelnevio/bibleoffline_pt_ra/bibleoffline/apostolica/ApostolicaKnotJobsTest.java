/*
 * Covers the Apostolic screens reached from the main drawer. These are the songbook loaded over
 * HTTP, the plans list and plan screen with their daily reminder, and the characters list behind
 * sign-in. Songbook tests point ThemeHelper's base-URL system property at a local HttpServer. They
 * then poll the main looper until the background load lands. Plan state lives in the Options
 * preferences: a "<code>_date" key per started plan and pushplanoF for reminders. Later screens
 * and the notification receiver read these back.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.firebase.ui.auth.AuthStandInActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.personagens.PersonagensInsideActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.personagens.PersonagensMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.planos.InfoAPOPlanoActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.planos.Notification_APOPlano_Receiver;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.planos.PlanosApoActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.planos.PlanosApoActivityAnimation;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.rpraise.RPraiseMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox.InboxDetailActivity;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** The Apostolic screens that wait on the main screens: the songbook, the plans and their reminder, the characters. */
@RunWith(RobolectricTestRunner.class)
public class ApostolicaKnotJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created only by the songbook tests. The other tests leave it null, which stopServer checks
     * for.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // Picasso's provider is set up before each test builds its activities.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
        // The base-URL property is JVM-wide. Clearing it keeps tests that run later from reaching
        // a stopped server.
        System.clearProperty(ThemeHelper.BASE_URL_PROPERTY);
    }

    /**
     * Measures and lays the list out at 1000 × 3000 px so the RecyclerView creates child rows.
     * Before a layout pass it has no children and getChildAt returns null.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void serveSongbook(byte[] body) throws java.io.IOException {
        // Port 0 lets the system choose a free port, which is read back when the base URL is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/res/xml/renascerpraise.json", exchange -> {
            // The response length is the exact body size. The body is written whole and the stream
            // closed, which ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        // The base URL carries no path. The registered context means the screen must request
        // /res/xml/renascerpraise.json under it.
        System.setProperty(ThemeHelper.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Test
    public void theSongbookIsReadFromTheServerSearchedAndASongOpensItsLyrics() throws Exception {
        byte[] body;
        try (InputStream in = getClass().getResourceAsStream("/apostolica/renascerpraise.json")) { body = in.readAllBytes(); }
        serveSongbook(body);

        RPraiseMainActivity songbook = Robolectric.buildActivity(RPraiseMainActivity.class).setup().visible().get();
        RecyclerView list = songbook.findViewById(R.id.temasList);
        // The load runs off the main thread. The loop sleeps 20 ms and drains the looper, for up
        // to 500 rounds (about ten seconds of sleep), until an adapter is attached.
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, list.getAdapter().getItemCount());

        // Every song of a hymnbook carries that hymnbook's number; the search matches it or the title.
        songbook.onQueryTextChange("rp1");
        // The lower-case "rp1" keeps two rows, while the row shown below displays "RP2". The
        // upper-case "SANTO" finds the title "Santo". Both together show the search ignores case.
        assertEquals(2, list.getAdapter().getItemCount());
        songbook.onQueryTextChange("SANTO");
        assertEquals(1, list.getAdapter().getItemCount());
        View row = laidOut(list).getChildAt(0);
        assertEquals("RP2", text(row, R.id.nota));
        // Tapping the card opens InboxDetailActivity with the title and full lyrics, newline
        // included. The start is read from the application's shadow because it is recorded there.
        row.findViewById(R.id.card_view).performClick();

        Intent lyrics = shadowOf(app).getNextStartedActivity();
        assertEquals(InboxDetailActivity.class.getName(), lyrics.getComponent().getClassName());
        assertEquals("Santo", lyrics.getStringExtra("titulo"));
        assertEquals("Santo, santo\né o Senhor", lyrics.getStringExtra("conteudo"));
    }

    @Test
    public void aSongbookThatCannotBeReadSaysSo() throws Exception {
        // An HTML error page is not valid songbook JSON. The screen has to report unknown_error in
        // a toast instead of showing a list.
        serveSongbook("<html>Service unavailable</html>".getBytes());

        Robolectric.buildActivity(RPraiseMainActivity.class).setup().visible();
        // Same polling as the songbook test, but waiting for a toast instead of an adapter.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDrawerOpensTheSongbookAndPlansAtOnceAndTheCharactersAfterSignIn() {
        // Signed out, so the characters item has to pass through sign-in first.
        FirebaseAuth.getInstance().signOut();
        YourAppMainActivityDrawer drawer = Robolectric.buildActivity(YourAppMainActivityDrawer.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(drawer).getNextStartedActivity() != null) { }
        Menu menu = ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu();

        // The songbook and plans items start their screens at once, with no sign-in.
        menu.performIdentifierAction(R.id.rpraise_menu, 0);
        assertEquals(RPraiseMainActivity.class.getName(), shadowOf(drawer).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.apo_planos_menu, 0);
        assertEquals(PlanosApoActivity.class.getName(), shadowOf(drawer).getNextStartedActivity().getComponent().getClassName());

        menu.performIdentifierAction(R.id.apo_personagens_menu, 0);
        Intent signIn = shadowOf(drawer).getNextStartedActivity();
        assertEquals(AuthStandInActivity.class.getName(), signIn.getComponent().getClassName());
        // The sign-in screen is run and its first button pressed. Its OK result is then returned
        // to the drawer, which must go on to start PersonagensMainActivity.
        AuthStandInActivity screen = Robolectric.buildActivity(AuthStandInActivity.class, signIn).setup().get();
        screen.findViewById(android.R.id.button1).performClick();
        shadowOf(drawer).receiveResult(signIn, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PersonagensMainActivity.class.getName(), shadowOf(drawer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchingCharactersAndOpeningOne() {
        PersonagensMainActivity characters = Robolectric.buildActivity(PersonagensMainActivity.class).setup().visible().get();
        RecyclerView list = characters.findViewById(R.id.temasList);
        // The characters data has three entries.
        assertEquals(3, list.getAdapter().getItemCount());

        // "êx" keeps only Moisés. That title contains no "êx", so the search also matches a field
        // other than the title.
        characters.onQueryTextChange("êx");
        assertEquals(1, list.getAdapter().getItemCount());
        View row = laidOut(list).getChildAt(0);
        assertEquals("Moisés", text(row, R.id.title));
        row.findViewById(R.id.card_view).performClick();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PersonagensInsideActivity.class.getName(), next.getComponent().getClassName());
        // The character is passed as the string "2" in the "item" extra, not as an int.
        assertEquals("2", next.getStringExtra("item"));
    }

    @Test
    public void thePlansTabsShowAllOrTheStartedOnesAndATapOpensThePlan() {
        // Giving apo_cartas a start date marks Cartas de Paulo as started before the screen opens.
        app.getSharedPreferences("Options", 0).edit().putLong("apo_cartas_date", 1L).commit();
        PlanosApoActivity plans = Robolectric.buildActivity(PlanosApoActivity.class).setup().visible().get();
        RecyclerView list = plans.findViewById(R.id.cardList);
        // Two plans in the all tab. The started tab then keeps only the one with a date.
        assertEquals(2, list.getAdapter().getItemCount());

        plans.findViewById(R.id.plano_ativo).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        View row = laidOut(list).getChildAt(0);
        assertEquals("Cartas de Paulo", text(row, R.id.string_titulo));
        // Tapping a row opens the plan screen with its code in the PLANO extra.
        row.performClick();
        Intent open = shadowOf(plans).getNextStartedActivity();
        assertEquals(PlanosApoActivityAnimation.class.getName(), open.getComponent().getClassName());
        assertEquals("apo_cartas", open.getStringExtra("bibleoffline.newplano.PLANO"));

        // The chosen tab is kept: the screen opens on it next time.
        PlanosApoActivity again = Robolectric.buildActivity(PlanosApoActivity.class).setup().get();
        // The new screen opens straight on the started tab, showing one row before any click.
        assertEquals(1, ((RecyclerView) again.findViewById(R.id.cardList)).getAdapter().getItemCount());
        again.findViewById(R.id.plano_todos).performClick();
        assertEquals(2, ((RecyclerView) again.findViewById(R.id.cardList)).getAdapter().getItemCount());
    }

    @Test
    public void aPlanStartedFromTheListShowsUnderTheStartedTabOnReturn() {
        ActivityController<PlanosApoActivity> controller = Robolectric.buildActivity(PlanosApoActivity.class).setup().visible();
        PlanosApoActivity plans = controller.get();
        RecyclerView list = plans.findViewById(R.id.cardList);
        plans.findViewById(R.id.plano_ativo).performClick();
        // Robolectric gives each test fresh preferences, so no plan has been started yet and the
        // started tab is empty.
        assertEquals(0, list.getAdapter().getItemCount());
        plans.findViewById(R.id.plano_todos).performClick();
        // The second row of the all tab is tapped. The assertions below show it is Cartas de
        // Paulo.
        laidOut(list).getChildAt(1).performClick();

        // Pausing, setting up the plan screen from the recorded intent, then resuming mirrors
        // leaving and returning. Setting up the plan screen is what records the plan as started.
        controller.pause();
        Robolectric.buildActivity(PlanosApoActivityAnimation.class, shadowOf(plans).getNextStartedActivity()).setup();
        controller.resume();
        plans.findViewById(R.id.plano_ativo).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Cartas de Paulo", text(laidOut(list).getChildAt(0), R.id.string_titulo));
    }

    /**
     * Builds a plan screen the way the list does, passing the plan code, the title, and the code
     * again as the image extra.
     */
    private PlanosApoActivityAnimation openPlan(String code, String title) {
        Intent intent = new Intent(app, PlanosApoActivityAnimation.class)
                .putExtra("bibleoffline.newplano.PLANO", code)
                .putExtra("bibleoffline.newplano.PLANO_TITULO", title)
                .putExtra("bibleoffline.newplano.PLANO_IMAGE", code);
        return Robolectric.buildActivity(PlanosApoActivityAnimation.class, intent).setup().get();
    }

    @Test
    public void aPlanShowsItsDaysAndItsInfo() {
        PlanosApoActivityAnimation plan = openPlan("apo_evangelhos", "Os Evangelhos");
        assertEquals("Os Evangelhos", text(plan.getWindow().getDecorView(), R.id.string_titulo));
        // The evangelhos plan pages through three days.
        assertEquals(3, ((ViewPager) plan.findViewById(R.id.tabanim_viewpager)).getAdapter().getCount());
        // Merely opening a plan records it as started under "<code>_date".
        assertTrue(app.getSharedPreferences("Options", 0).contains("apo_evangelhos_date"));

        shadowOf(plan).clickMenuItem(R.id.infoplan);
        Intent info = shadowOf(plan).getNextStartedActivity();
        assertEquals(InfoAPOPlanoActivity.class.getName(), info.getComponent().getClassName());
        InfoAPOPlanoActivity screen = Robolectric.buildActivity(InfoAPOPlanoActivity.class, info).setup().get();
        assertEquals("Três dias nos Evangelhos", text(screen.getWindow().getDecorView(), R.id.string_descricao));
        // The info text is planInfo with its HTML tags stripped by the regex and surrounding
        // whitespace trimmed on both sides.
        assertEquals(ThemeHelper.planInfo("apo_evangelhos", app).replaceAll("<[^>]*>", "").trim(),
                text(screen.getWindow().getDecorView(), R.id.infoplantext).trim());
        screen.findViewById(R.id.moreButton).performClick();
        // The more button opens a URL whose code is "evangelhos", without the "apo_" prefix of the
        // plan code.
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra("url").endsWith("/plano/?codplano=evangelhos"));
    }

    @Test
    public void turningTheReminderOnSchedulesADailyNotificationOfThePlan() {
        PlanosApoActivityAnimation plan = openPlan("apo_cartas", "Cartas de Paulo");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertNull("no reminder until it is turned on", alarms.peekNextScheduledAlarm());

        // Turning the reminder on schedules an alarm repeating every day. Its PendingIntent
        // targets Notification_APOPlano_Receiver, and pushplanoF is set to 1.
        shadowOf(plan).clickMenuItem(R.id.ativa_not);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(Notification_APOPlano_Receiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(1, app.getSharedPreferences("Options", 0).getInt("pushplanoF", 0));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The receiver is run directly with the alarm's saved intent. It posts under the plan
        // code's hashCode, on the "plano" channel, with the plan title in the text.
        new Notification_APOPlano_Receiver().onReceive(app, fired);
        Notification posted = shadowOf(nm).getNotification("apo_cartas".hashCode());
        assertEquals("plano", posted.getChannelId());
        assertTrue(shadowOf(posted).getContentText().toString().contains("Cartas de Paulo"));
        Intent tapped = shadowOf(posted.contentIntent).getSavedIntent();
        // The "classw" extra tells the main screen which destination to open.
        assertEquals("newplanoapo", tapped.getStringExtra("classw"));
        // Tapping it opens the main screen on its plans tab.
        YourAppMainActivityDrawer main = Robolectric.buildActivity(YourAppMainActivityDrawer.class, tapped).setup().get();
        // Idling lets the navigation posted during setup complete before the destination is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.plano_menu, Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId());

        shadowOf(plan).clickMenuItem(R.id.deativa_not);
        // Turning it off cancels the alarm, leaving none scheduled.
        assertNull(alarms.peekNextScheduledAlarm());

        // While reminders are on, a plan opened for the first time schedules its own.
        openPlan("apo_evangelhos", "Os Evangelhos");
        // The notId extra is the code's hashCode, so each plan's alarm and notification get their
        // own id.
        assertEquals("apo_evangelhos".hashCode(),
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("notId", 0));

        // With reminders off the receiver posts nothing.
        app.getSharedPreferences("Options", 0).edit().putInt("pushplanoF", 0).commit();
        // Clearing earlier notifications makes a count of 0 prove the receiver posted nothing new.
        nm.cancelAll();
        new Notification_APOPlano_Receiver().onReceive(app, fired);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void removingAPlanForgetsItAndCancelsItsReminder() {
        PlanosApoActivityAnimation plan = openPlan("apo_cartas", "Cartas de Paulo");
        shadowOf(plan).clickMenuItem(R.id.ativa_not);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Turning the reminder on leaves exactly one scheduled alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Removing the plan deletes its date key, sends the user back to the main screen with
        // "newplanoapo", and cancels the plan's alarm.
        shadowOf(plan).clickMenuItem(R.id.removeplano);
        assertFalse(app.getSharedPreferences("Options", 0).contains("apo_cartas_date"));
        assertEquals("newplanoapo", shadowOf(plan).getNextStartedActivity().getStringExtra("classw"));
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
