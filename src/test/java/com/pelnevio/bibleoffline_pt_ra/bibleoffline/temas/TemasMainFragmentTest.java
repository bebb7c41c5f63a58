/*
 * Checks the drawer main screen's navigation. Choosing the mulheres_menu item in the
 * NavigationView must make the navigation host show TemasMainFragment listing the women's themes,
 * Eva then Maria. The looper is idled after building and again after the menu action, so the
 * fragment transactions posted by navigation complete before the fragment is looked up.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.temas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The themes tab of the drawer screen: its women's item shows the women's list. */
@RunWith(RobolectricTestRunner.class)
public class TemasMainFragmentTest {

    @Test
    public void theDrawersWomenItemShowsTheWomensThemes() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE)
                .edit().putBoolean("compra_noads", true).commit();
        YourAppMainActivityDrawer drawer = Robolectric.buildActivity(YourAppMainActivityDrawer.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        NavigationView nav = drawer.findViewById(R.id.nav_view);
        // performIdentifierAction fires the item through the menu's callbacks, as a tap on it
        // would.
        nav.getMenu().performIdentifierAction(R.id.mulheres_menu, 0);
        shadowOf(Looper.getMainLooper()).idle();

        Fragment host = drawer.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The destination lives in the host's child fragment manager, and its primary navigation
        // fragment is the one on screen.
        Fragment shown = host.getChildFragmentManager().getPrimaryNavigationFragment();
        assertEquals(TemasMainFragment.class, shown.getClass());
        RecyclerView list = shown.getView().findViewById(R.id.temasList);
        // The list needs a layout pass before its rows can be read by position.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Eva", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText().toString());
        assertEquals("Maria", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title)).getText().toString());
    }
}
