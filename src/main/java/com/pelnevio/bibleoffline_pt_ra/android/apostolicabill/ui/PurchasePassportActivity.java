/*
 * Buys one fixed store item and hands the purchase data back to the caller. Once the base class
 * reports that billing setup succeeded, onSetupSucceeded starts the purchase. The outcome arrives
 * in onPurchaseSuccess or onPurchaseError, and each sets the activity result and finishes.
 */
package com.pelnevio.bibleoffline_pt_ra.android.apostolicabill.ui;

import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.pelnevio.bibleoffline_pt_ra.android.apostolicabill.ui.base.PurchaseBaseActivity;

/**
 * Compra o item da loja e devolve os dados da compra
 *
 */
public class PurchasePassportActivity extends PurchaseBaseActivity {
    @Override
    protected void onPurchaseError(IabResult result) {
        super.onPurchaseError(result);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onPurchaseSuccess(IabResult result, Purchase purchase) {
        super.onPurchaseSuccess(result, purchase);
        Intent data = new Intent();
        // The caller reads the purchase's raw JSON from the "purchaseData" extra.
        data.putExtra("purchaseData", purchase.getOriginalJson());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cancel is the default result, so leaving by any path other than a successful purchase
        // reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onSetupFailed() {
        showLongMessage("Sorry buying the item is not available at this current time");
        finish();
    }

    @Override
    protected void onSetupSucceeded() {
        launchPurchase("com.pelnevio.bibleoffline_pt_kja.item.apostolica");
    }
}
