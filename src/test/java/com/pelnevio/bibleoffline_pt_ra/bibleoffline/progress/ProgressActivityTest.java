/*
 * Tests the reading-progress screen. It turns per-book chapter counts, stored under "readtotal_"
 * keys in "Options", into percentages for the whole Bible, for twelve sections and for each book.
 * The certificate opens directly only when every book is complete.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProgressActivityTest {
    /**
     * Shared by open and the tests, so values written before open are what the new activity reads.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE);

    private ProgressActivity open() {
        prefs.edit().putBoolean("compra_noads", true).commit();
        return Robolectric.buildActivity(ProgressActivity.class).setup().get();
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void chaptersReadShowAsPercentagesOfTheBibleItsSectionsAndBooks() {
        // All of John (21 chapters) read.
        prefs.edit().putInt("readtotal_43N", 21).commit();
        ProgressActivity activity = open();
        // 21 of 1189 is 1.77%, shown as 1%, so the percentage is truncated rather than rounded.
        assertEquals("1%", ((TextView) activity.findViewById(R.id.procentagem_text)).getText().toString());
        assertEquals("21/1189 capítulos lidos", ((TextView) activity.findViewById(R.id.lidos_text)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.myList);
        list.measure(0, 0);
        list.layout(0, 0, 480, 20000);
        // Sections: the gospels have 89 chapters.
        assertEquals("Evangelhos", text(list, 7, R.id.txt_name));
        // 21 of 89 is 23.6%, again truncated to 23%.
        assertEquals("23%", text(list, 7, R.id.porcentagem));
        assertEquals("21/89", text(list, 7, R.id.completos));
        // Books follow the 12 sections: John is book 43.
        assertEquals("100%", text(list, 12 + 42, R.id.porcentagem));
        assertEquals("21/21", text(list, 12 + 42, R.id.completos));
    }

    @Test
    public void withTheBooksSortedByNameTheSectionsStillCountTheirOwnBooks() {
        prefs.edit().putInt("sort", 1).putInt("readtotal_43N", 21).commit();
        RecyclerView list = open().findViewById(R.id.myList);
        list.measure(0, 0);
        list.layout(0, 0, 480, 20000);
        // The first section counts 929 chapters and none of them are John's, so with name sorting
        // its total stays 0/929.
        assertEquals("0/929", text(list, 0, R.id.completos));
        // The gospels still show 21/89, so a section sums its books by code, not by their place in
        // the sorted list.
        assertEquals("21/89", text(list, 7, R.id.completos));
    }

    @Test
    public void onlyTheWholeBibleReadOpensTheCertificateBelowItTheExample() {
        ProgressActivity activity = open();
        activity.findViewById(R.id.certificado).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Without every book read, the click shows a dialog first; confirming it starts the screen
        // with "tipo" false.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent example = shadowOf(activity).getNextStartedActivity();
        assertFalse(example.getBooleanExtra("tipo", true));

        SharedPreferences.Editor all = prefs.edit();
        // Marks all 66 books complete by storing each book code's full chapter count.
        for (int i = 0; i < 66; i++) all.putInt("readtotal_" + ThemeHelper.bookCode(i), ThemeHelper.chapterCount(ThemeHelper.bookCode(i)));
        all.commit();
        activity = open();
        activity.findViewById(R.id.certificado).performClick();
        // This time no dialog appears, and the certificate starts directly with "tipo" true.
        Intent certificate = shadowOf(activity).getNextStartedActivity();
        assertTrue(certificate.getBooleanExtra("tipo", false));
    }
}
