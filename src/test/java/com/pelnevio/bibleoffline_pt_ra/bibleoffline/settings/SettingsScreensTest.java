/*
 * Covers the layout chooser and the settings screen through the Options preferences.
 * EscolherVersaoActivity stores escolheumenu as 1 for the drawer or 2 for the bottom menu, starts
 * the matching main screen and passes the livrow extra along. SettingsActivity writes push flags
 * as ints and the chosen theme as modo. One test also checks text contrast in the dark theme on
 * the chooser button and on the drawer's plan tabs.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.tabs.TabLayout;
import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** EscolherVersaoActivity (drawer or bottom menu) and SettingsActivity (push switches, theme). */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Read by every test here; a test that needs a starting value commits it before building its
     * activity.
     */
    private final SharedPreferences options =
            RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE);

    @Test
    public void choosingTheBottomMenuStoresItAndOpensThatMainScreen() {
        EscolherVersaoActivity screen = Robolectric.buildActivity(EscolherVersaoActivity.class,
                new Intent().putExtra("livrow", "43N")).setup().get();

        // checkImages is called with the image view, as a tap would do, to select the bottom menu;
        // btnMain then confirms the choice.
        screen.checkImages(screen.findViewById(R.id.imgInferior));
        screen.findViewById(R.id.btnMain).performClick();

        // The bottom menu is stored as 2. Confirming also forwards livrow, here 43N, and finishes
        // the chooser.
        assertEquals(2, options.getInt("escolheumenu", 0));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(YourAppMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("43N", next.getStringExtra("livrow"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void storedBottomMenuIsPreselectedAndTheDrawerChoiceStoresOne() {
        // commit writes synchronously, so the stored choice is in place before setup reads it and
        // pre-checks the bottom-menu box.
        options.edit().putInt("escolheumenu", 2).commit();
        EscolherVersaoActivity screen = Robolectric.buildActivity(EscolherVersaoActivity.class).setup().get();
        assertTrue(((android.widget.CheckBox) screen.findViewById(R.id.cb_inferior)).isChecked());

        screen.checkImages((ImageView) screen.findViewById(R.id.imgLateral));
        // backImage confirms the drawer choice here, which stores 1.
        screen.findViewById(R.id.backImage).performClick();

        assertEquals(1, options.getInt("escolheumenu", 0));
        assertEquals(YourAppMainActivityDrawer.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inTheDarkThemeButtonsAndThePlanTabsNamesAreReadable() {
        // modo 1 with compra_noads set gives the dark-theme screen this test checks.
        options.edit().putInt("modo", 1).putBoolean("compra_noads", true).commit();
        EscolherVersaoActivity screen = Robolectric.buildActivity(EscolherVersaoActivity.class).setup().get();
        android.widget.Button ok = screen.findViewById(R.id.btnMain);
        // The contrast ratio between the button's text and its tinted background, in the button's
        // current state, must exceed 3.
        assertTrue(ColorUtils.calculateContrast(ok.getCurrentTextColor(),
                ok.getBackgroundTintList().getColorForState(ok.getDrawableState(), 0)) > 3);

        // The drawer activity needs Picasso's content provider, so it is set up by hand before the
        // activity is built.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        YourAppMainActivityDrawer drawer = Robolectric.buildActivity(YourAppMainActivityDrawer.class).setup().get();
        ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.plano_menu, 0);
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = drawer.findViewById(R.id.hub_plano_tabs);
        int selected = tabs.getTabTextColors().getColorForState(new int[]{android.R.attr.state_selected}, 0);
        assertTrue(ColorUtils.calculateContrast(selected, ((MaterialShapeDrawable) tabs.getBackground()).getFillColor().getDefaultColor()) > 3);
    }

    @Test
    public void pushSwitchWritesItsFlagAndThemeListWritesModo() {
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);

        SwitchPreference news = (SwitchPreference) fragment.findPreference("pushnewsF");
        // pushnewsF starts checked. Calling the change listener directly with false writes 0 as an
        // int, without toggling the switch in the UI.
        assertTrue(news.isChecked());
        news.getOnPreferenceChangeListener().onPreferenceChange(news, false);
        assertEquals(0, options.getInt("pushnewsF", 1));

        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Item 0 of the preference list opens the theme dialog. Its rows need measure and layout
        // before getChildAt can return them.
        shadowOf(list).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = dialog.getListView();
        rows.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(2000, android.view.View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        rows.getChildAt(1).performClick();
        // The expected value is the second entry of modo_valores parsed as an int, so the test
        // follows the array and not a fixed number.
        String chosen = screen.getResources().getStringArray(R.array.modo_valores)[1];
        assertEquals(Integer.parseInt(chosen), options.getInt("modo", -1));
    }
}
