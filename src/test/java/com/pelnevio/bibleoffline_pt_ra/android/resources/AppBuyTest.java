/*
 * Robolectric tests of the no-ads reminder. checkRateReminder counts launches and the days since
 * the first launch in the apprater_buy preferences. It shows the dialog once both thresholds are
 * passed, and shows nothing after the neutral button has been pressed. The purchase test follows
 * the positive button through AppBuyAfter to the purchase screen, whose result is delivered back
 * by hand. It ends with the no-ads flag stored and the drawer main screen started.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.vending.billing.util.IabHelper;
import com.pelnevio.bibleoffline_pt_ra.android.bill.ui.PurchasePassportActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The no-ads reminder the main screen checks on each launch. */
@RunWith(RobolectricTestRunner.class)
public class AppBuyTest {

    @Test
    public void reminderShowsAfterSevenLaunchesAndThreeDaysUntilNoThanks() {
        // A plain AppCompatActivity is enough as the host, and the AppCompat theme lets the
        // appcompat AlertDialog build its views.
        AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        screen.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        SharedPreferences rater = screen.getSharedPreferences("apprater_buy", Context.MODE_PRIVATE);

        // Six launches stay below the threshold, so no dialog appears yet.
        for (int i = 0; i < 6; i++) AppBuy.checkRateReminder(screen);
        assertNull(ShadowDialog.getLatestDialog());

        // Moving the first launch four days back passes the three-day threshold, so the seventh
        // call shows the reminder.
        rater.edit().putLong("date_firstlaunch_buy", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000).commit();
        AppBuy.checkRateReminder(screen);
        AlertDialog reminder = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(reminder.isShowing());

        reminder.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(rater.getBoolean("dontshowagain_buy", false));
        // Resetting forgets the earlier dialog, so a null latest dialog shows that no new one was
        // opened.
        ShadowDialog.reset();
        AppBuy.checkRateReminder(screen);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNull(again);
    }

    /**
     * Clears the test purchase after each test so it does not carry over into the other test.
     */
    @After
    public void clearStore() {
        IabHelper.setTestPurchase(PurchasePassportActivity.SKU_NOADS, null);
    }

    @Test
    public void theReminderBuysTheNoAdsItemAndReturnsToTheMenu() {
        // Registers a test purchase for the no-ads SKU so the purchase flow has one to return.
        IabHelper.setTestPurchase(PurchasePassportActivity.SKU_NOADS, "{}");
        AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        screen.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        AppBuy.showRateDialog(screen, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent after = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppBuyAfter.class.getName(), after.getComponent().getClassName());

        AppBuyAfter buying = Robolectric.buildActivity(AppBuyAfter.class, after).setup().get();
        ShadowActivity.IntentForResult buy = shadowOf(buying).getNextStartedActivityForResult();
        assertEquals(PurchasePassportActivity.class.getName(), buy.intent.getComponent().getClassName());
        PurchasePassportActivity store = Robolectric.buildActivity(PurchasePassportActivity.class, buy.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The purchase screen's result code and intent are passed to AppBuyAfter by hand through
        // receiveResult.
        shadowOf(buying).receiveResult(buy.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());

        assertTrue(screen.getSharedPreferences("Options", Context.MODE_PRIVATE).getBoolean("compra_noads", false));
        assertEquals(YourAppMainActivityDrawer.class.getName(), shadowOf(buying).getNextStartedActivity().getComponent().getClassName());
    }
}
