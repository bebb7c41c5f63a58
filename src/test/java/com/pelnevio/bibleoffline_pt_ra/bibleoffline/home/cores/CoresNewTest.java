/*
 * Exercises the colour screen for verses selected on the reading screen, seeding and reading the
 * "Options" preferences. The Intent's radif array {1, 0, 1} and versiculoArray {"1", "3"} select
 * verses 1 and 3 of Psalms 2, and verse 2 stays untouched. Each finished action writes
 * cores_18_2_N for the selected verses, then finishes and starts the drawer exactly once. Colours
 * chosen on the ColorPickerView are stored as eight-digit hex strings, named in a dialog and
 * collected in the coresCustom set, and adding one when a custom colour already exists first shows
 * a reward dialog.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.cores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.flask.colorpicker.ColorPickerView;
import com.pelnevio.bibleoffline_pt_kja.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashSet;

/** Colouring verses 1 and 3 of Psalms 2, as the reading screen's "more colours" button opens it. */
@RunWith(RobolectricTestRunner.class)
public class CoresNewTest {

    /**
     * The screen each finished action returns to, compared by class name.
     */
    private static final String DRAWER = "com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("Options", Context.MODE_PRIVATE);

    /** MainSplitFragment's Intent for the selected verses 1 and 3. */
    private CoresNew open() {
        Intent intent = new Intent(context, CoresNew.class).putExtra("radif", new int[]{1, 0, 1})
                .putExtra("livrod", "19O").putExtra("capd", Integer.valueOf(2))
                .putExtra("versiculoArray", new String[]{"1", "3"})
                .putExtra("textoArray", new String[]{"1. Por que se agitam as nações?", "3. Aquele que mora nos céus se ri."});
        CoresNew activity = Robolectric.buildActivity(CoresNew.class, intent).setup().get();
        // The decor view is measured and laid out at 480 by 800 so the ColorPickerView gets a real
        // width and height; touchRim places its touch from them.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return activity;
    }

    private static void pick(Spinner spinner, int position) {
        ListView dropDown = new ListView(spinner.getContext());
        dropDown.setAdapter((ListAdapter) spinner.getAdapter());
        dropDown.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        dropDown.layout(0, 0, 480, 2000);
        // The click reaches the app only through the adapter's row views, as in
        // AnotacoesNewTest.pick.
        dropDown.getChildAt(position).performClick();
    }

    private static void touchRim(ColorPickerView picker) {
        long now = SystemClock.uptimeMillis();
        // x at the full width and y at half the height touch the right edge of the wheel, which
        // the picker reads as pure red 0xffff0000, as the test asserts.
        float x = picker.getWidth(), y = picker.getHeight() / 2f;
        // Down and up at the same point and time make one tap, and the picker updates its
        // selection from these events.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static AlertDialog dialog() {
        // The most recent dialog shown in this test, whichever activity showed it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click runs what the button posted, such as a follow-up dialog or the
        // final start of the drawer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void colourTwoVersesAndReturnOnce() {
        CoresNew activity = open();
        // The title spans from the first to the last selected verse, so verses 1 and 3 give
        // "2:1-3".
        assertEquals("Salmos 2:1-3", ((TextView) activity.findViewById(R.id.tituloVerAnota)).getText().toString());
        // Spinner row 2 stores "vermelho" for each selected verse and ends the screen at once.
        pick((Spinner) activity.findViewById(R.id.spinner), 2);
        assertEquals("vermelho", prefs.getString("cores_18_2_1", null));
        assertEquals("vermelho", prefs.getString("cores_18_2_3", null));
        assertFalse(prefs.contains("cores_18_2_2"));
        assertTrue(activity.isFinishing());
        assertEquals(DRAWER, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A second read returning null proves the drawer was started only once.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void clearRemovesTheColoursOfTheSelectionAndReturnsOnce() {
        // Verse 2 is seeded too but is not selected, so clearing must leave its "azul".
        prefs.edit().putString("cores_18_2_1", "azul").putString("cores_18_2_2", "azul").putString("cores_18_2_3", "rosa").commit();
        CoresNew activity = open();
        // Clear asks for confirmation before it removes anything.
        activity.findViewById(R.id.clear_button).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs.contains("cores_18_2_1"));
        assertFalse(prefs.contains("cores_18_2_3"));
        assertEquals("azul", prefs.getString("cores_18_2_2", null));
        assertEquals(DRAWER, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aCustomColourFromThePickerIsNamedAndStored() {
        CoresNew activity = open();
        ColorPickerView picker = activity.findViewById(R.id.color_picker_view);
        shadowOf(activity).clickMenuItem(R.id.save);
        // White, the picker's start, is refused as a marker.
        assertNull(ShadowDialog.getLatestDialog());

        touchRim(picker);
        // The rim touch selected opaque red.
        assertEquals(0xffff0000, picker.getSelectedColor());
        shadowOf(activity).clickMenuItem(R.id.save);
        // Saving a colour other than white opens the naming dialog, whose categoryEditText takes
        // the marker name.
        AlertDialog name = dialog();
        ((EditText) name.findViewById(R.id.categoryEditText)).setText("Reis");
        press(name, AlertDialog.BUTTON_POSITIVE);
        // The colour is stored as lowercase hex with its alpha byte, ffff0000, for both selected
        // verses.
        assertEquals("ffff0000", prefs.getString("cores_18_2_1", null));
        assertEquals("ffff0000", prefs.getString("cores_18_2_3", null));
        // The name goes under namemarker_ followed by the same hex, and the hex joins coresCustom.
        assertEquals("Reis", prefs.getString("namemarker_ffff0000", null));
        assertEquals(Collections.singleton("ffff0000"), prefs.getStringSet("coresCustom", null));
        assertEquals(DRAWER, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everySecondCustomColourAsksForTheRewardFirst() {
        // One custom colour already stored, so the colour saved next is a second one.
        prefs.edit().putStringSet("coresCustom", new HashSet<>(Collections.singletonList("ff00ff00"))).commit();
        CoresNew activity = open();
        touchRim((ColorPickerView) activity.findViewById(R.id.color_picker_view));
        shadowOf(activity).clickMenuItem(R.id.save);
        AlertDialog reward = dialog();
        // The reward dialog is recognised by its message text.
        assertEquals(context.getString(R.string.reward_cores_dialog_title),
                ((TextView) reward.findViewById(android.R.id.message)).getText().toString());
        // The ad stand-in never loads, so "yes" goes straight to naming the colour.
        press(reward, AlertDialog.BUTTON_POSITIVE);
        AlertDialog name = dialog();
        ((EditText) name.findViewById(R.id.categoryEditText)).setText("Reis");
        press(name, AlertDialog.BUTTON_POSITIVE);
        // After naming, the new colour joins the set without replacing the one already there.
        assertEquals(new HashSet<>(java.util.Arrays.asList("ff00ff00", "ffff0000")), prefs.getStringSet("coresCustom", null));
    }
}
