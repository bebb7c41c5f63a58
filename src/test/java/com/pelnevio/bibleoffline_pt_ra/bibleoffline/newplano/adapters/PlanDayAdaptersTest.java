/*
 * Binds each of the two plan-day adapters to a single row outside any RecyclerView and clicks the
 * row's views, checking what lands in the "Options" preferences. A PlanAdapter row stands for a
 * missed day: ticking it writes a true mark for every reading of that day, taken from the plan's
 * array resource, and unticking writes false. A DayListAdapter row stores its box under the item's
 * own checkbox tag and hands the tapped item to the click callback.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.pelnevio.bibleoffline_pt_kja.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import app.model.ListItemInfo;
import app.model.PlanDayItem;

/** The day check lists the plan screens rest on: the missed-days list and the online day list. */
@RunWith(RobolectricTestRunner.class)
public class PlanDayAdaptersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The file both adapters write to; Robolectric empties it between tests.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("Options", 0);

    /**
     * Creates a holder with a bare FrameLayout as parent and binds position 0, enough for a
     * one-item adapter without layout.
     */
    private static <VH extends RecyclerView.ViewHolder> VH bind(RecyclerView.Adapter<VH> adapter, Context context) {
        VH holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, 0);
        return holder;
    }

    @Test
    public void tickingAMissedDayMarksEveryReadingOfThatDayAndUntickingClearsThem() {
        // Sample plan all365day, day 2 (index 1) = "01O_2;19O_1": two readings.
        TypedArray plan = context.getResources().obtainTypedArray(
                context.getResources().getIdentifier("all365day", "array", context.getPackageName()));
        // The day's date label becomes the box text and its title the listvt3 text; the plan array
        // and index 1 tell the row which readings to mark.
        ArrayList<PlanDayItem> days = new ArrayList<>(Collections.singletonList(
                new PlanDayItem("16/12", "Dia 2", "all365day_1_0", "all365day", plan, 1)));
        // The callback only returns null and plays no part in the checks.
        PlanAdapter.PlanViewHolder row = bind(new PlanAdapter(days, context, (item, pos) -> null), context);
        CheckBox box = row.itemView.findViewById(R.id.checkBox);
        assertEquals("16/12", box.getText().toString());
        assertEquals("Dia 2", ((TextView) row.itemView.findViewById(R.id.listvt3)).getText().toString());

        // Ticking marks readings 0 and 1 of day index 1 and writes nothing past them or on other
        // days.
        box.performClick();
        assertTrue(prefs.getBoolean("all365day_1_0", false));
        assertTrue(prefs.getBoolean("all365day_1_1", false));
        assertFalse(prefs.contains("all365day_1_2"));
        assertFalse(prefs.contains("all365day_0_0"));

        // Unticking writes false rather than removing the keys, so getBoolean with a true default
        // still reads false.
        box.performClick();
        assertFalse(prefs.getBoolean("all365day_1_0", true));
        assertFalse(prefs.getBoolean("all365day_1_1", true));
    }

    @Test
    public void onlineDayListStoresEachBoxUnderItsTagAndHandsTheTappedItemOn() {
        ListItemInfo reading = new ListItemInfo();
        reading.setName("João 1");
        reading.setCheckboxTAG("internet_jovens_0_1");
        reading.setCheckboxClick(false);
        // One-slot array so the lambda can record the item it is handed.
        ListItemInfo[] tapped = new ListItemInfo[1];
        DayListAdapter.DayViewHolder row = bind(new DayListAdapter(Collections.singletonList(reading), context,
                (item, pos) -> { tapped[0] = item; return null; }), context);
        assertEquals("João 1", ((TextView) row.itemView.findViewById(R.id.textViewBook)).getText().toString());

        CheckBox box = row.itemView.findViewById(R.id.checkBox);
        // Each click flips the value stored under the tag, starting from unchecked.
        box.performClick();
        assertTrue(prefs.getBoolean("internet_jovens_0_1", false));
        box.performClick();
        assertFalse(prefs.getBoolean("internet_jovens_0_1", true));

        // Tapping the row's container, not the box, passes the very same item instance to the
        // callback.
        row.itemView.findViewById(R.id.task_container).performClick();
        assertSame(reading, tapped[0]);
    }
}
