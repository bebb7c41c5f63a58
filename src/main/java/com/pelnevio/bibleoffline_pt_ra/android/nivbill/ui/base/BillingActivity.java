/*
 * Runs an in-app billing check. onCreate builds an IabHelper and starts setup, and the setup
 * result selects a subclass hook, which then calls restoreItem to query the inventory
 * asynchronously. The inventory callback sets premium according to whether one fixed item is
 * owned, calls onRestored or onRestoreError, and then finishes the activity. The helper is shared
 * state: it lives from onCreate until onDestroy disposes and clears it, and activity results are
 * forwarded to it in between. Subclasses override the restore hooks to set the activity result.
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

import java.util.ArrayList;
import java.util.List;

public abstract class BillingActivity extends BaseActivity implements
		IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener {


	/**** Billing ****/
	private IabHelper billingHelper;
	/**
	 * Written only by the inventory callbacks; it becomes true when the fixed item appears in the
	 * inventory.
	 */
	boolean premium = false;
	
	/**
	 * This is the listener restoreItem actually passes. A failed query returns right after
	 * onRestoreError without calling finish here, while a successful query always ends in finish.
	 */
	IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			DebugLog.log("Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				DebugLog.log("Failed to query inventory: " + result);
				onRestoreError(result);
				return;
			}

			DebugLog.log("Query inventory was successful:" + result);
			DebugLog.log("Query inventory was successful inv:" + inventory);

			// Do we have the premium upgrade?
			Purchase premiumPurchase = inventory
					.getPurchase("com.pelnevio.bibleoffline_pt_kja.item.nivlive");

			premium = (premiumPurchase != null);
			// A successful query that lacks the item still goes to onRestoreError, carrying the
			// successful result, so subclasses treat not owned the same as a failure.
			if(premium==false)
			{
				onRestoreError(result);
				DebugLog.log("Usuário não é premium: "+result);
			}
			else{
				onRestored(result, inventory);
			}
			DebugLog.log("User is " + (premium ? "PREMIUM" : "NOT PREMIUM"));
			finish();
		}
	};

	

	/**** Base Activity ****/

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards every activity result so the helper can handle requests it launched; this
		// relies on the helper not yet being disposed.
		super.onActivityResult(requestCode, resultCode, data);
		billingHelper.handleActivityResult(requestCode,
				resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase);
		// Cancelled until a subclass success hook overrides it.
		setResult(RESULT_CANCELED);
		
		// Passed to the helper, which uses it when checking purchase data.
		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAki6s4uG+Rjn8QWxfM82QcMPWQZMFkhE0e7rx2TMEP3uOmkFzfesltcmCEuAF1SVoTLWpTzhr3lvd89x6OU+qjlIJu2F997gR8ZWk4kqy+VHwDnMVE4sTbhQuTaeQuUci7JnYPOldlRCEzm6MmFRCh6Wc+fr2lh6fx0g9U8Rc7I6c7iRhC537CCspwf+/3dYnMOnIIMUP5g+RDqhABGHh/1/eeK0hNXpkRwIKKTeYJqNdzT4lQSM5L6brbJuUWtGc+qol6udcKZbRDlYBIj6Ssd4D0XTaU0ryZzWpa5EPhfwiYedbiP2AuAjE5g66LIeU7nI6tPiafD5C8UchBz+DGQIDAQAB";
		billingHelper = new IabHelper(this,
				base64EncodedPublicKey);
		// Setup is asynchronous and this activity is the listener, so onIabSetupFinished decides
		// which subclass hook runs.
		billingHelper.startSetup(this);
	}

	protected abstract void onSetupFailed();
	
	protected abstract void onSetupSucceeded();

	
	
	@Override
	protected void onDestroy() {
		// The helper is released before super.onDestroy runs.
		disposeHelper();
		super.onDestroy();
	}

	/**
	 * Exceptions from dispose are ignored and the field is cleared either way, so a second call
	 * does nothing.
	 */
	private void disposeHelper() {
		// dispose of the billing helper, if any
		if (billingHelper != null) {
			try {
				billingHelper.dispose();
			} catch (Exception ex) {
				
			}
		}
		billingHelper = null;
	}

	/**
	 * The default only logs; subclasses call super and then set the result and finish.
	 */
	protected void onRestoreError(IabResult result) {
		DebugLog.log("Error Restoring: " + result);
	}
	

	protected void onRestored(IabResult result,Inventory inv) {
		DebugLog.log("Item Restored: " + result);
	}
	

	/**** Billing Helper ****/

	protected void restoreItem(String sku) {
		DebugLog.log("Entrei para o restorepurchade: " + sku);
		List<String> additionalSkuList = new ArrayList<String>();
		additionalSkuList.add(sku);
		try {
			// Any exception thrown here is swallowed, so restoreItem gives its caller no error
			// signal.
			billingHelper.queryInventoryAsync(inventoryListener);
		} catch (Exception e) {
		}
	}


	@Override
	public void onIabSetupFinished(IabResult result) {
		// Runs once setup ends: success lets a subclass start the inventory query, and failure
		// sends it to its own exit path.
		if (result.isSuccess()) {
			// Hooray, IAB is fully set up!
			DebugLog.log("In-app Billing set up" + result);
			onSetupSucceeded();
		} else {
			// Oh noes, there was a problem.
			DebugLog.log("Problem setting up In-app Billing: " + result);
			onSetupFailed();
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {

		DebugLog.log("Query inventory finished.");

		// Is it a failure?
		if (result.isFailure()) {
			DebugLog.log("Failed to query inventory: " + result);
			onRestoreError(result);
			return;
		}

		DebugLog.log("Query inventory was successful:" + result);
		DebugLog.log("Query inventory was successful inv:" + inv);

		// Do we have the premium upgrade?
		Purchase premiumPurchase = inv
				.getPurchase("com.pelnevio.bibleoffline_pt_kja.item.nivlive");

		premium = (premiumPurchase != null);
		if(premium==false)
		{
			onRestoreError(result);
			DebugLog.log("Usuário não é premium: "+result);
		}
		else{
			onRestored(result,inv);
		}
		DebugLog.log("User is " + (premium ? "PREMIUM" : "NOT PREMIUM"));
		finish();
	}
}
