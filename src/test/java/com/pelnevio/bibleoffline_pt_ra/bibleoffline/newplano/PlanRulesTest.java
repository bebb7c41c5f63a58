/*
 * Checks the plan overview's day rules and ThemeHelper's calendar-day count.
 * overviewStartedDaysAgo rewrites all365day's start date and builds a fresh overview each time,
 * while readings marked in the shared preferences stay across builds within a test. The clock test
 * swaps the JVM default time zone and restores it in finally.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** The rules the plan overview rests on: the day a plan is on, and how many past days are left to read. */
@RunWith(RobolectricTestRunner.class)
public class PlanRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("Options", 0);

    private ReflexaoTextoActivityAnimation overviewStartedDaysAgo(int days) {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The start is moved back by whole days from now with ThemeHelper.addDays, so the days ago
        // match the page index until the plan ends.
        prefs.edit().putLong("all365day_date", ThemeHelper.addDays(new Date(), -days).getTime()).commit();
        return Robolectric.buildActivity(ReflexaoTextoActivityAnimation.class,
                PlanScreensTest.planIntent(ReflexaoTextoActivityAnimation.class, "all365day")).setup().get();
    }

    @Test
    public void theOverviewOpensOnTheDaysSinceTheStartAndCountsThePastDaysNotRead() {
        ReflexaoTextoActivityAnimation overview = overviewStartedDaysAgo(1);
        // Started one day ago, the pager is on index 1, shown as day 2 of 3; day 0 is past and
        // unread, hence one day left.
        assertEquals(1, ((ViewPager) overview.findViewById(R.id.tabanim_viewpager)).getCurrentItem());
        assertEquals("Dia 2 de 3", PlanScreensTest.text(overview, R.id.diastotaisplano));
        assertEquals("1 dias por ler", PlanScreensTest.text(overview, R.id.diasfaltaplano));

        // Past the plan's end it stays on the last day; a day counts once its first reading is marked.
        prefs.edit().putBoolean("all365day_0_0", true).commit();
        overview = overviewStartedDaysAgo(10);
        // Ten days on, the index stops at 2, the last of three days; days 0 and 1 are past, and
        // with day 0 marked only day 1 is left.
        assertEquals(2, ((ViewPager) overview.findViewById(R.id.tabanim_viewpager)).getCurrentItem());
        assertEquals("1 dias por ler", PlanScreensTest.text(overview, R.id.diasfaltaplano));
        prefs.edit().putBoolean("all365day_1_0", true).commit();
        overview = overviewStartedDaysAgo(10);
        assertEquals("Plano em dia", PlanScreensTest.text(overview, R.id.diasfaltaplano));
    }

    @Test
    public void daysBetweenCountsCalendarDaysFromMidnightAcrossAClockChange() {
        TimeZone saved = TimeZone.getDefault();
        // TimeZone.setDefault is JVM-wide, so the old zone is saved first and put back in finally
        // for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Lisbon"));
        try {
            Calendar start = Calendar.getInstance();
            // Calendar.set keeps the current seconds and milliseconds; startOfDay drops them along
            // with the time of day.
            start.set(2026, Calendar.MARCH, 28, 23, 30);
            Calendar late = Calendar.getInstance();
            late.set(2026, Calendar.MARCH, 30, 0, 10);
            // 23 h 40 min of clock time, with the hour lost on 29 March, are still two days of the plan.
            assertEquals(2, ThemeHelper.daysBetween(ThemeHelper.startOfDay(start.getTime()),
                    ThemeHelper.startOfDay(late.getTime())));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
