/*
 * Follows the church module from its main screen. The prayer FAB opens OracaoMainActivity, which
 * shows its title, two tabs and a first page with a section label. That screen's own FAB then
 * opens AddEditSalaActivity. Each screen is built from the Intent that the previous one started.
 */
package com.pelnevio.igrejas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelnevio.bibleoffline_pt_kja.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IgrejasModuleTest {

    @Test
    public void prayerClockOpensWithItsTwoSectionsAndTheRoomForm() {
        IgrejasMainActivity main = Robolectric.buildActivity(IgrejasMainActivity.class).setup().get();
        main.findViewById(R.id.fab_oracao).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OracaoMainActivity.class.getName(), next.getComponent().getClassName());

        OracaoMainActivity oracao = Robolectric.buildActivity(OracaoMainActivity.class, next).setup().get();
        // Idling lets the pager attach its fragments before the tabs and pages are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(oracao.getString(R.string.relogiooracao), oracao.getSupportActionBar().getTitle().toString());
        TabLayout tabs = oracao.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(oracao.getString(R.string.tab_text_2), tabs.getTabAt(1).getText().toString());
        ViewPager pager = oracao.findViewById(R.id.view_pager);
        TextView label = pager.getChildAt(0).findViewById(R.id.section_label);
        // The first page's label carries section number 1.
        assertEquals("Hello world from section: 1", label.getText().toString());

        // The prayer screen's own fab, not the main screen's fab_oracao, opens the room form.
        oracao.findViewById(R.id.fab).performClick();
        assertEquals(AddEditSalaActivity.class.getName(),
                shadowOf(oracao).getNextStartedActivity().getComponent().getClassName());
    }
}
