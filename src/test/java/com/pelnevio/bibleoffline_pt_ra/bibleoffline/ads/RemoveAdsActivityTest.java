package com.pelnevio.bibleoffline_pt_ra.bibleoffline.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.apostolicabill.ui.PurchasePassportActivity;
import com.pelnevio.bibleoffline_pt_ra.android.apostolicabill.ui.RestorePurchaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdsActivityTest {

    @Test
    public void buyingNoAdsThroughTheStoreStandInEndsUnpaid() {
        RemoveAdsActivity screen = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        ShadowActivity.IntentForResult buy = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PurchasePassportActivity.class.getName(), buy.intent.getComponent().getClassName());
        assertEquals(RemoveAdsActivity.RC_REQUEST_PASS, buy.requestCode);

        // The purchase screen asks the store, which answers unpaid, and closes cancelled.
        ActivityController<PurchasePassportActivity> store =
                Robolectric.buildActivity(PurchasePassportActivity.class, buy.intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(store.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(store.get()).getResultCode());

        shadowOf(screen).receiveResult(buy.intent, Activity.RESULT_CANCELED, null);
        assertFalse(screen.getSharedPreferences("Options", Context.MODE_PRIVATE).getBoolean("compra_noads", false));
        assertEquals(screen.getString(R.string.purchase_no_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreWithoutSignInAsksTheStoreAndAnApprovedRestoreRemovesAds() {
        RemoveAdsActivity screen = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        shadowOf(screen).getNextStartedActivityForResult();
        screen.findViewById(R.id.btnrestore).performClick();
        ShadowActivity.IntentForResult restore = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RestorePurchaseActivity.class.getName(), restore.intent.getComponent().getClassName());
        assertEquals(RemoveAdsActivity.RC_REQUEST_RESTORE, restore.requestCode);

        shadowOf(screen).receiveResult(restore.intent, Activity.RESULT_OK, new Intent());
        assertTrue(screen.getSharedPreferences("Options", Context.MODE_PRIVATE).getBoolean("compra_noads", false));
        assertEquals(screen.getString(R.string.restore_purchase_config), ShadowToast.getTextOfLatestToast());
    }
}
