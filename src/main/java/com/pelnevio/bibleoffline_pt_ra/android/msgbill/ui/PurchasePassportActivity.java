/*
 * Finishes with RESULT_OK when the fixed item is restored, and with RESULT_CANCELED on a restore
 * error or when billing is unavailable. The item is requested through restoreItem once
 * onBillingReady is called.
 */
package com.pelnevio.bibleoffline_pt_ra.android.msgbill.ui;

import android.os.Bundle;

import com.android.vending.billing.util.Purchase;
import com.pelnevio.bibleoffline_pt_ra.android.msgbill.ui.base.BasePassportActivity;

public class PurchasePassportActivity extends BasePassportActivity {

    @Override
    protected void onRestoreError(com.android.vending.billing.util.IabResult result) {
	super.onRestoreError(result);
	setResult(RESULT_CANCELED);
	finish();
    }

    @Override
    protected void onItemRestored(com.android.vending.billing.util.IabResult result, Purchase purchase) {
	super.onItemRestored(result, purchase);
	setResult(RESULT_OK);
	finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// Presetting RESULT_CANCELED makes any exit not handled below, such as the back button, report
	// cancellation.
	setResult(RESULT_CANCELED);
    }

    @Override
    protected void onBillingUnavailable() {
	showMessage("Sorry buying the item is not available at this current time");
	finish();
    }

    @Override
    protected void onBillingReady() {
	restoreItem("com.pelnevio.bibleoffline_pt_kja.item.msgpt");

    }

}
