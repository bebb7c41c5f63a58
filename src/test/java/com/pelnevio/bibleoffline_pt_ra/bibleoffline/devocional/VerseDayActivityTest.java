/*
 * Checks the verse-of-the-day screen against a verseday Remote Config value with parallel arrays
 * of dates, books, chapters and verses. setUp builds three entries around the current day number,
 * so the middle one is today's, then opens the screen and idles the looper. The tests step through
 * the days with the menu, read the date label, copy the verse and open it in the reader.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/** The verse of the day, with the Remote Config `verseday` list naming yesterday's, today's and tomorrow's verse. */
@RunWith(RobolectricTestRunner.class)
public class VerseDayActivityTest {
    private Context context;
    private VerseDayActivity activity;

    /** The screen keeps only a date's day of the year; a leap year's date stands for each of 1..366. */
    private static String day(int dayOfYear) {
        // For example day 61 gives "2024-03-01", since 2024 has 29 days in February.
        return "\"" + LocalDate.ofYearDay(2024, dayOfYear) + "\"";
    }

    @Before
    public void setUp() {
        Locale.setDefault(new Locale("pt", "BR"));
        context = RuntimeEnvironment.getApplication();
        // Stored before the activity is built, so the screen can see it when it is created.
        context.getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putBoolean("compra_noads", true).commit();
        // Today's day number, and the screen's days before and after it (365 before 1, 1 after 366).
        int today = Integer.parseInt(new SimpleDateFormat("D").format(new Date()));
        // Worked example: today 1 gives days 365, 1 and 2; today 366 gives 365, 366 and 1. The
        // middle entry, 43N 1:1, is the one expected on screen first.
        String verseday = "{\"verseday_date\":[" + day(today == 1 ? 365 : today - 1) + "," + day(today) + ","
                + day(today == 366 ? 1 : today + 1) + "],"
                + "\"verseday_livro\":[\"01O\",\"43N\",\"01O\"],\"verseday_cap\":[1,1,2],\"verseday_ver\":[\"2\",\"1\",\"3\"]}";
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("verseday", (Object) verseday));
        activity = Robolectric.buildActivity(VerseDayActivity.class).setup().get();
        // Idling lets the config load and the first display finish before any test reads the text.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shown() {
        return ((TextView) activity.findViewById(R.id.verseday)).getText().toString();
    }

    @Test
    public void showsTodaysVerseAndMovesToTheNextAndPreviousDays() {
        // Advancing from today shows the third entry. Two steps back from there land on the first
        // entry, so each step moves one day.
        assertEquals("João - 1.1: No princípio era a Palavra, e a Palavra estava com Deus.", shown());
        shadowOf(activity).clickMenuItem(R.id.devocional_avancar);
        assertEquals("Gênesis - 2.3: E Deus abençoou o sétimo dia.", shown());
        shadowOf(activity).clickMenuItem(R.id.devocional_voltar);
        shadowOf(activity).clickMenuItem(R.id.devocional_voltar);
        assertEquals("Gênesis - 1.2: A terra estava vazia, e havia trevas sobre o abismo.", shown());
    }

    @Test
    public void theNextDayIsLabelledWithTomorrowsDate() {
        shadowOf(activity).clickMenuItem(R.id.devocional_avancar);
        TextView date = shadowOf(activity).getOptionsMenu().findItem(R.id.devocional_data).getActionView().findViewById(R.id.devotional_data);
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // The label is day and month with two digits each, for example "05/03" for 5 March.
        assertEquals(String.format(Locale.ROOT, "%02d/%02d", tomorrow.getDayOfMonth(), tomorrow.getMonthValue()), date.getText().toString());
    }

    @Test
    public void copiesTheVerseAndOpensItInTheReader() {
        activity.findViewById(R.id.copy_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the shown verse followed by " - Bíblia Offline".
        assertEquals("João - 1.1: No princípio era a Palavra, e a Palavra estava com Deus. - Bíblia Offline",
                clipboard.getText().toString());

        // Tapping the verse passes today's entry to the reader through livro, cap and ver, then
        // starts the main drawer screen.
        activity.findViewById(R.id.verseday).performClick();
        SharedPreferences prefs = context.getSharedPreferences("Options", Context.MODE_PRIVATE);
        assertEquals("43N", prefs.getString("livro", null));
        assertEquals(1, prefs.getInt("cap", 0));
        assertEquals(1, prefs.getInt("ver", 0));
        assertEquals(YourAppMainActivityDrawer.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
