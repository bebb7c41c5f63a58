/*
 * Looks up an earlier purchase of the same fixed item and returns its data to the caller. When
 * billing setup succeeds, it asks the base class to query the inventory. onRestoreSuccess returns
 * the purchase JSON with RESULT_OK, while onRestoreError and a failed setup leave RESULT_CANCELED
 * and finish.
 */
package com.pelnevio.bibleoffline_pt_ra.android.apostolicabill.ui;

import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.pelnevio.bibleoffline_pt_ra.android.apostolicabill.ui.base.RestoreBaseActivity;

/**
 * Restaura a compra do item da loja e devolve os dados da compra
 *
 */
public class RestorePurchaseActivity extends RestoreBaseActivity {

    @Override
    protected void onRestoreError(IabResult result) {
        super.onRestoreError(result);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onRestoreSuccess(IabResult result, Inventory inventory) {
        super.onRestoreSuccess(result, inventory);
        Intent data = new Intent();
        // The base class calls this only when the inventory holds a purchase for this SKU, so
        // getPurchase does not return null here.
        data.putExtra("purchaseData", inventory.getPurchase("com.pelnevio.bibleoffline_pt_kja.item.apostolica").getOriginalJson());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onSetupFailed() {
        showLongMessage("Sorry buying the item is not available at this current time");
        finish();
    }

    @Override
    protected void onSetupSucceeded() {
        restorePurchase("com.pelnevio.bibleoffline_pt_kja.item.apostolica");
    }

}
