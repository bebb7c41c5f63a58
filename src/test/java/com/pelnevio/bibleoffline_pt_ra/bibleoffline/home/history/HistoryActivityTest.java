/*
 * Seeds the history preference with a JSON array of entries and checks the list the history screen
 * builds from it. Each entry joins book, chapter, verse and a timestamp with "@", and a row shows
 * that timestamp as a day-month-year date, then the book name with chapter.verse. Tapping a row
 * stores its book, chapter and verse under livro, cap and ver and starts the drawer, and erasing
 * blanks the list behind a snackbar whose action undoes it.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import com.pelnevio.bibleoffline_pt_kja.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The last chapters read, as the drawer's history item opens them. */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    /**
     * Two entries, listed in the order they appear here.
     */
    private static final String HISTORY = "[\"19O@2@3@1434715200\",\"43N@1@2@1500033600\"]";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("Options", Context.MODE_PRIVATE);

    private HistoryActivity open() {
        // Seeded before the build so the activity reads it while it is created.
        prefs.edit().putString("history", HISTORY).commit();
        return Robolectric.buildActivity(HistoryActivity.class, new Intent(context, HistoryActivity.class)).setup().get();
    }

    private static String row(HistoryActivity activity, int i) {
        // String.valueOf of the adapter item equals the text shown in the row.
        return String.valueOf(((ListView) activity.findViewById(R.id.listView)).getAdapter().getItem(i));
    }

    @Test
    public void theRowsShowTheReadChaptersAndATapOpensOne() {
        HistoryActivity activity = open();
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("19-06-2015 - Salmos 2.3", row(activity, 0));
        assertEquals("14-07-2017 - João 1.2", row(activity, 1));

        // Position 1 is the second row, João 1.2, whose three fields land in the preferences.
        shadowOf(list).performItemClick(1);
        assertEquals("43N", prefs.getString("livro", ""));
        assertEquals(1, prefs.getInt("cap", 0));
        assertEquals(2, prefs.getInt("ver", 0));
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eraseBlanksTheRowsAndUndoRestoresThem() {
        HistoryActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.erasehistory);
        // Idling runs the work the erase posted, including showing the snackbar.
        shadowOf(Looper.getMainLooper()).idle();
        // After an erase the adapter holds 20 empty rows rather than none, and the stored history
        // no longer holds the entries.
        assertEquals(20, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals("", row(activity, 0));
        assertEquals(false, prefs.getString("history", "").contains("19O"));

        // The snackbar's action restores the exact original string and the two rows.
        activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(HISTORY, prefs.getString("history", ""));
        assertEquals("19-06-2015 - Salmos 2.3", row(activity, 0));
        assertEquals(2, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
    }
}
