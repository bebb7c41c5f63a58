/*
 * Sets up IabHelper in onCreate with RESULT_CANCELED preset and reports the outcome through the
 * abstract onSetupSucceeded or onSetupFailed. A subclass then calls restoreItem, whose inventory
 * answer arrives in onQueryInventoryFinished. There the nivlive product is looked up, premium
 * records whether it is owned, and onRestored or onRestoreError is called before the screen
 * finishes, except after a failed query, which returns early. The default hooks only log, so
 * results are left to subclasses.
 */
package com.pelnevio.bibleoffline_pt_ra.android.nivbill.ui.base;

import android.content.Intent;
import android.os.Bundle;

import app.core.base.util.log.DebugLog;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.pelnevio.bibleoffline_pt_kja.R;

/**
 * Twin of BillingActivity for the "purchase" screen: a restore of the one fixed product that hands
 * on the Purchase found in the inventory instead of the whole Inventory.
 */
public abstract class PurchaseBaseActivity extends BaseActivity implements
		IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener {

	private IabHelper billingHelper;
	/**
	 * Package-private; set by each successful inventory query and false until one completes.
	 */
	boolean premium = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the store screen's reply to IabHelper, which dispatches it to the listener
		// registered for the matching request.
		billingHelper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase);
		// Preset so that any finish without another setResult reports a cancellation.
		setResult(RESULT_CANCELED);

		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAki6s4uG+Rjn8QWxfM82QcMPWQZMFkhE0e7rx2TMEP3uOmkFzfesltcmCEuAF1SVoTLWpTzhr3lvd89x6OU+qjlIJu2F997gR8ZWk4kqy+VHwDnMVE4sTbhQuTaeQuUci7JnYPOldlRCEzm6MmFRCh6Wc+fr2lh6fx0g9U8Rc7I6c7iRhC537CCspwf+/3dYnMOnIIMUP5g+RDqhABGHh/1/eeK0hNXpkRwIKKTeYJqNdzT4lQSM5L6brbJuUWtGc+qol6udcKZbRDlYBIj6Ssd4D0XTaU0ryZzWpa5EPhfwiYedbiP2AuAjE5g66LIeU7nI6tPiafD5C8UchBz+DGQIDAQAB";
		billingHelper = new IabHelper(this, base64EncodedPublicKey);
		billingHelper.startSetup(this);
	}

	protected abstract void onSetupFailed();

	protected abstract void onSetupSucceeded();

	@Override
	protected void onDestroy() {
		// The null check and the ignored dispose() exceptions let super.onDestroy() run in every
		// case.
		if (billingHelper != null) {
			try {
				billingHelper.dispose();
			} catch (Exception ex) {
			}
		}
		billingHelper = null;
		super.onDestroy();
	}

	/**
	 * Reached both on a failed query and when the query succeeds without nivlive being owned.
	 */
	protected void onRestoreError(IabResult result) {
		DebugLog.log("Error Restoring: " + result);
	}

	protected void onRestored(IabResult result, Purchase info) {
		DebugLog.log("Item Restored: " + result);
	}

	/**
	 * Starts the inventory query; call it after onSetupSucceeded, since its answer is handled in
	 * onQueryInventoryFinished.
	 */
	protected void restoreItem(String sku) {
		DebugLog.log("Entrei para o restorepurchade: " + sku);
		try {
			billingHelper.queryInventoryAsync(this);
		} catch (Exception e) {
		}
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		if (result.isSuccess()) {
			DebugLog.log("In-app Billing set up" + result);
			onSetupSucceeded();
		} else {
			DebugLog.log("Problem setting up In-app Billing: " + result);
			onSetupFailed();
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		DebugLog.log("Query inventory finished.");
		// Returns before finish(), so after a failed query the screen stays open with only
		// onRestoreError called.
		if (result.isFailure()) {
			DebugLog.log("Failed to query inventory: " + result);
			onRestoreError(result);
			return;
		}
		// Only this product counts: an inventory that holds other products but not nivlive leaves
		// premium false.
		Purchase premiumPurchase = inv.getPurchase("com.pelnevio.bibleoffline_pt_kja.item.nivlive");
		premium = (premiumPurchase != null);
		if (!premium) {
			onRestoreError(result);
			DebugLog.log("Usuário não é premium: " + result);
		} else {
			onRestored(result, premiumPurchase);
		}
		DebugLog.log("User is " + (premium ? "PREMIUM" : "NOT PREMIUM"));
		finish();
	}
}
