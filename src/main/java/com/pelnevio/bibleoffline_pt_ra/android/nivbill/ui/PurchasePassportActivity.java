/*
 * Waits for billing setup, then asks the base class to restore one fixed item and closes. A
 * successful restore reports RESULT_OK and a restore error reports RESULT_CANCELED. If setup
 * fails, it shows a toast and closes, leaving the cancelled result set in onCreate.
 */
package com.pelnevio.bibleoffline_pt_ra.android.nivbill.ui;

import android.os.Bundle;

import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.pelnevio.bibleoffline_pt_ra.android.nivbill.ui.base.PurchaseBaseActivity;

public class PurchasePassportActivity extends PurchaseBaseActivity {

	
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
	protected void onRestored(IabResult result, Purchase info) {
		super.onRestored(result, info);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cancelled is the default, so closing before a restore callback tells the caller that
		// nothing was restored.
		setResult(RESULT_CANCELED);
	}

	
}
