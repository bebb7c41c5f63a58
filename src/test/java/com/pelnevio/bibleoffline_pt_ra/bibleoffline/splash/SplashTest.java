/*
 * Drives the Splash screen, which does its work on a background thread, and checks where it sends
 * the user. On the first launch it goes to the menu-style chooser; otherwise it goes to the drawer
 * or bottom-menu main screen chosen in the "Options" preferences. In every case the push extra
 * "classw" and the deep link are copied onto the forwarded Intent. The launch helper polls until
 * Splash starts something, so a test can launch several times and see the preference changes made
 * in between. The second test relies on starting with empty preferences, since Robolectric gives
 * each test a fresh application.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings.EscolherVersaoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file that Splash and the chooser read and write, so the tests
     * can preset and inspect "menufirst", "escolheumenu" and the stack-size counters.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("Options", Context.MODE_PRIVATE);

    /** Starts Splash with a push extra and a link, and returns the Intent it starts (its work runs on a thread). */
    private Intent launch() throws InterruptedException {
        Intent intent = new Intent(context, Splash.class).putExtra("classw", "bookmark")
                .setData(Uri.parse("bibliajfa://app/43N/3"));
        Activity splash = Robolectric.buildActivity(Splash.class, intent).setup().get();
        // Polls up to 500 times at 20 ms each (about 10 seconds). Each round idles the main looper
        // so that work posted back from the thread runs. The loop stops as soon as a started
        // Intent is queued.
        for (int i = 0; i < 500 && shadowOf(splash).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Splash must finish itself after forwarding.
        assertTrue(splash.isFinishing());
        // getNextStartedActivity removes the Intent from the queue, while peek only looks at it.
        // This way a later launch in the same test sees only its own Intent.
        return shadowOf(splash).getNextStartedActivity();
    }

    private static void assertForwarded(Intent next, Class<?> screen) {
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals("bookmark", next.getStringExtra("classw"));
        assertEquals("bibliajfa://app/43N/3", next.getDataString());
    }

    @Test
    public void splashOpensTheChosenMainScreenWithTheLinkAndZeroesTheStackCounters() throws Exception {
        // menufirst true marks the chooser as already seen, and the nonzero counters let the test
        // see Splash reset them. With no escolheumenu stored, the drawer screen is expected.
        prefs.edit().putBoolean("menufirst", true).putInt("backstackkey_size", 3).putInt("tfragment_size", 2).commit();
        assertForwarded(launch(), YourAppMainActivityDrawer.class);
        assertEquals(0, prefs.getInt("backstackkey_size", -1));
        assertEquals(0, prefs.getInt("tfragment_size", -1));

        // The value 2 selects YourAppMainActivity, the same value the chooser writes below when
        // the bottom menu is picked.
        prefs.edit().putInt("escolheumenu", 2).commit();
        assertForwarded(launch(), YourAppMainActivity.class);
    }

    @Test
    public void theFirstLaunchAsksForTheMenuStyleAndPassesTheLinkOn() throws Exception {
        // With no menufirst stored, Splash forwards to EscolherVersaoActivity instead of a main
        // screen.
        Intent chooser = launch();
        assertForwarded(chooser, EscolherVersaoActivity.class);

        // Building the chooser from the forwarded Intent lets it pass the same extra and link on
        // to the main screen.
        EscolherVersaoActivity activity = Robolectric.buildActivity(EscolherVersaoActivity.class, chooser).setup().get();
        // Just opening the chooser stores menufirst, and the side-menu box starts out checked.
        assertTrue(prefs.getBoolean("menufirst", false));
        assertTrue(((CheckBox) activity.findViewById(R.id.cb_lateral)).isChecked());
        // Tapping the bottom-menu picture checks its box and clears the other.
        activity.findViewById(R.id.imgInferior).performClick();
        assertTrue(((CheckBox) activity.findViewById(R.id.cb_inferior)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.cb_lateral)).isChecked());
        // btnMain stores the checked style as escolheumenu 2, forwards the extra and link, and
        // finishes the chooser.
        activity.findViewById(R.id.btnMain).performClick();
        assertEquals(2, prefs.getInt("escolheumenu", 1));
        assertForwarded(shadowOf(activity).getNextStartedActivity(), YourAppMainActivity.class);
        assertTrue(activity.isFinishing());

        // The next launch goes straight to the chosen screen.
        assertForwarded(launch(), YourAppMainActivity.class);
    }
}
