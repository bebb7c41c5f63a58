/*
 * Checks the two purchase screens against IabHelper's test purchase hook. With nothing owned,
 * buying NIV audio ends with the buy_not_done status and leaves "compra_niv" false. With a message
 * purchase registered before start, BuyMsgActivity restores it into "compra_msg", leaves
 * "compra_niv" alone and shows buy_done. The teardown clears the fake message purchase after every
 * test.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.mensagem.BuyMsgActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuyScreensTest {

    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE);

    @After
    public void tearDown() {
        IabHelper.setTestPurchase(BuyMsgActivity.SKU_MSG, null);
    }

    /**
     * Reads the status line both buy screens share.
     */
    private String status(Activity a) {
        return ((TextView) a.findViewById(R.id.buy_status)).getText().toString();
    }

    @Test
    public void buyingNivAudioEndsUnpaidAndTheGateStays() {
        Activity activity = Robolectric.buildActivity(NivLiveBuyActivity.class).setup().get();
        // Runs queued work so start-up finishes before the button state is read.
        shadowOf(Looper.getMainLooper()).idle();
        Button buy = activity.findViewById(R.id.buy_button);
        assertTrue(buy.isEnabled());
        buy.performClick();
        // The purchase flow completes on the looper before the status is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.buy_not_done), status(activity));
        assertFalse(prefs.getBoolean("compra_niv", false));
    }

    @Test
    public void anOwnedMsgPurchaseIsRestoredIntoItsFlag() {
        // An empty JSON object is registered as the owned purchase for the message SKU before the
        // screen opens, so it is found at start.
        IabHelper.setTestPurchase(BuyMsgActivity.SKU_MSG, "{}");
        Activity activity = Robolectric.buildActivity(BuyMsgActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("compra_msg", false));
        assertFalse(prefs.getBoolean("compra_niv", false));
        assertEquals(activity.getString(R.string.buy_done), status(activity));
    }
}
