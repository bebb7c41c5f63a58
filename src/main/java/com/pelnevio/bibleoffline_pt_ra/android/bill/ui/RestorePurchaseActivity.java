/*
 * Queries the store's inventory once billing is set up and looks up the same SKU_NOADS that
 * PurchasePassportActivity buys, then finishes whether or not it is found.
 */
package com.pelnevio.bibleoffline_pt_ra.android.bill.ui;

import android.content.Intent;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.pelnevio.bibleoffline_pt_ra.android.bill.ui.base.StoreBaseActivity;

import app.core.base.util.log.DebugLog;

/**
 * Restores the no-ads item. Finishes with RESULT_OK (and "purchaseData") only when the store's
 * inventory holds that item; otherwise with RESULT_CANCELED.
 */
public class RestorePurchaseActivity extends StoreBaseActivity implements IabHelper.QueryInventoryFinishedListener {

    @Override
    protected void onBillingReady() throws Exception {
        billingHelper.queryInventoryAsync(this);
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        // The inventory is read only on success; otherwise purchase stays null and the
        // RESULT_CANCELED preset by StoreBaseActivity remains.
        Purchase purchase = result.isSuccess() ? inventory.getPurchase(PurchasePassportActivity.SKU_NOADS) : null;
        DebugLog.log("User is " + (purchase != null ? "PREMIUM" : "NOT PREMIUM") + ": " + result);
        if (purchase != null) {
            setResult(RESULT_OK, new Intent().putExtra("purchaseData", purchase.getOriginalJson()));
        }
        finish();
    }
}
