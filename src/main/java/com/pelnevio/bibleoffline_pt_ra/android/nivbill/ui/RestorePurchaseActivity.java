/*
 * Same flow as the purchase screen, but built on BillingActivity. Once setup succeeds, it queries
 * the inventory for one fixed item. The inventory callback then routes to onRestored or
 * onRestoreError, and each sets the result and closes the screen.
 */
package com.pelnevio.bibleoffline_pt_ra.android.nivbill.ui;

import android.os.Bundle;

import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.pelnevio.bibleoffline_pt_ra.android.nivbill.ui.base.BillingActivity;

public class RestorePurchaseActivity extends BillingActivity {


	@Override
	protected void onSetupFailed() {
		showLongToast("Sorry buying the item is not available at this current time");
		finish();
	}

	@Override
	protected void onSetupSucceeded() {

		restoreItem("com.pelnevio.bibleoffline_pt_kja.item.nivlive");
	}
	
	@Override
	protected void onRestoreError(IabResult result) {
		super.onRestoreError(result);
		setResult(RESULT_CANCELED);
		finish();
	}

	
	@Override
	protected void onRestored(IabResult result, Inventory info) {
		super.onRestored(result, info);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays the result unless onRestored replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
	}

}
