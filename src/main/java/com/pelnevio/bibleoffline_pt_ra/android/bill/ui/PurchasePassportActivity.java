/*
 * Starts the store purchase flow for SKU_NOADS once the inherited billing setup succeeds. The
 * store's reply comes back through StoreBaseActivity.onActivityResult to onIabPurchaseFinished,
 * which sets the result and finishes.
 */
package com.pelnevio.bibleoffline_pt_ra.android.bill.ui;

import android.content.Intent;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.pelnevio.bibleoffline_pt_ra.android.bill.ui.base.StoreBaseActivity;

import app.core.base.util.log.DebugLog;

/**
 * Buys the no-ads item. Finishes with RESULT_OK (and "purchaseData") only when the store confirms
 * that item; otherwise with RESULT_CANCELED.
 */
public class PurchasePassportActivity extends StoreBaseActivity implements IabHelper.OnIabPurchaseFinishedListener {
    public static final String SKU_NOADS = "com.pelnevio.bibleoffline_pt_kja.item.noads";

    @Override
    protected void onBillingReady() throws Exception {
        // 123 is the request code that IabHelper matches when StoreBaseActivity forwards the store
        // screen's reply.
        billingHelper.launchPurchaseFlow(this, SKU_NOADS, 123, this);
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        DebugLog.log("PurchaseInfo: " + purchase);
        // A success for any other SKU is not accepted. On a failure the && keeps getSku() from
        // being called.
        if (result.isSuccess() && SKU_NOADS.equals(purchase.getSku())) {
            setResult(RESULT_OK, new Intent().putExtra("purchaseData", purchase.getOriginalJson()));
        }
        finish();
    }
}
