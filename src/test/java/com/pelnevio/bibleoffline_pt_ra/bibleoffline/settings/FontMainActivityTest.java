/*
 * Sets each reading control on the font screen and checks that the values land in the Options
 * preferences under the keys and value types the reader reads back.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.pelnevio.bibleoffline_pt_kja.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FontMainActivityTest {

    @Test
    public void readingOptionsAreStoredInTheTypesTheReaderReads() {
        FontMainActivity screen = Robolectric.buildActivity(FontMainActivity.class).setup().get();
        ((SeekBar) screen.findViewById(R.id.font_size)).setProgress(12);
        ((SeekBar) screen.findViewById(R.id.font_spacing)).setProgress(20);
        ((Spinner) screen.findViewById(R.id.font_type)).setSelection(2);
        ((CompoundButton) screen.findViewById(R.id.font_full)).setChecked(true);
        ((CompoundButton) screen.findViewById(R.id.font_jesus_red)).setChecked(false);
        // Idling lets any writes made by the controls' listeners finish before the preferences are
        // read.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        SharedPreferences options = screen.getSharedPreferences("Options", Context.MODE_PRIVATE);
        // A size bar at 12 is expected as the float 22, so the stored size is the bar value plus
        // 10. Spacing and the typeface index are stored as set.
        assertEquals(22f, options.getFloat("fonte", 18f), 0.01f);
        assertEquals(20, options.getInt("espac", 0));
        assertEquals(2, options.getInt("fonte_tipo", 0));
        // The full option is stored as the int 1 or 0, and jesus_red as a boolean; power is never
        // changed here and is expected to be 0.
        assertEquals(1, options.getInt("full", 0));
        assertEquals(0, options.getInt("power", 0));
        assertFalse(options.getBoolean("jesus_red", true));
    }
}
