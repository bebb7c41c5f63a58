/*
 * Concrete BasePurchaseActivity that requests the one fixed item once billing setup succeeds. It
 * returns RESULT_OK when the inventory holds the purchase, and RESULT_CANCELED on a failed query,
 * a missing purchase or unavailable billing.
 */
package com.pelnevio.bibleoffline_pt_ra.android.msgbill.ui;

import android.os.Bundle;

import com.pelnevio.bibleoffline_pt_ra.android.msgbill.ui.base.BasePurchaseActivity;

public class RestorePurchaseActivity extends BasePurchaseActivity {


    @Override
    protected void onRestoreError(com.android.vending.billing.util.IabResult result) {
	super.onRestoreError(result);
	setResult(RESULT_CANCELED);
	finish();
    }

    @Override
    protected void onItemRestored(com.android.vending.billing.util.IabResult result,
	    com.android.vending.billing.util.Inventory inventory) {
	// The base listener calls finish again after this hook returns, so finishing here only settles
	// the result earlier.
	super.onItemRestored(result, inventory);
	setResult(RESULT_OK);
	finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setResult(RESULT_CANCELED);
    }

    @Override
    protected void onBillingUnavailable() {
	showMessage("Sorry buying the item is not available at this current time");
	finish();
    }

	@Override
	protected void onBillingReady() {
	// The base listener checks the inventory for the same hard-coded ID, so both strings must stay
	// in step.
	restoreItem("com.pelnevio.bibleoffline_pt_kja.item.msgpt");

	}


}
