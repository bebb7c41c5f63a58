package com.pelnevio.bibleoffline_pt_ra.android.resources;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The no-ads reminder the main screen checks on each launch. */
@RunWith(RobolectricTestRunner.class)
public class AppBuyTest {

    @Test
    public void reminderShowsAfterSevenLaunchesAndThreeDaysUntilNoThanks() {
        AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        screen.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        SharedPreferences rater = screen.getSharedPreferences("apprater_buy", Context.MODE_PRIVATE);

        for (int i = 0; i < 6; i++) AppBuy.checkRateReminder(screen);
        assertNull(ShadowDialog.getLatestDialog());

        rater.edit().putLong("date_firstlaunch_buy", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000).commit();
        AppBuy.checkRateReminder(screen);
        AlertDialog reminder = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(reminder.isShowing());

        reminder.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(rater.getBoolean("dontshowagain_buy", false));
        ShadowDialog.reset();
        AppBuy.checkRateReminder(screen);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNull(again);
    }
}
