/*
 * Runs an in-app billing check with IabHelper. onCreate builds the helper and starts setup with
 * this activity as listener, and onIabSetupFinished then calls the subclass hook onBillingReady or
 * onBillingUnavailable. A subclass calls restoreItem, which queries the inventory asynchronously
 * into inventoryListener. That listener sets isPremium from whether the fixed purchase ID is
 * owned, calls onRestoreError or onItemRestored, then finishes. onDestroy disposes the helper.
 */
package com.pelnevio.bibleoffline_pt_ra.android.msgbill.ui.base;

import android.content.Intent;
import android.os.Bundle;

import app.core.base.util.log.DebugLog;

import com.android.vending.billing.util.IabHelper;
import com.pelnevio.bibleoffline_pt_kja.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePurchaseActivity extends BaseBillingActivity implements
	IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener {
    /**
     * Non-null from onCreate until disposeHelper; onActivityResult and restoreItem dereference it
     * without a check.
     */
    private IabHelper billingHelper;

    boolean isPremium = false;

    /**
     * Exceptions from dispose are ignored and the reference is cleared regardless, so repeated
     * calls do nothing.
     */
    private void disposeHelper() {
	if (billingHelper != null) {
	    try {
			billingHelper.dispose();
	    } catch (Exception e) {
		/*
		* Do Nothing
		*/
	    }
	}
	billingHelper = null;
    }

	protected void onRestoreError(com.android.vending.billing.util.IabResult result) {
	DebugLog.log("Error Restoring: " + result);
    }

    protected void onItemRestored(com.android.vending.billing.util.IabResult result,
	    com.android.vending.billing.util.Inventory inventory) {
	DebugLog.log("Item Restored: " + result);
    }

    @Override
    public void onIabSetupFinished(com.android.vending.billing.util.IabResult result) {
	if (result.isSuccess()) {
		DebugLog.log("In-app Billing set up" + result);
		onBillingReady();
	} else {
	    DebugLog.log("Problem setting up In-app Billing: " + result);
	    onBillingUnavailable();
	}
    }

    /**
     * Same logic as inventoryListener; restoreItem registers inventoryListener, not this activity,
     * for its query.
     */
    @Override
    public void onQueryInventoryFinished(com.android.vending.billing.util.IabResult result,
	    com.android.vending.billing.util.Inventory inventory) {
	// Is it a failure?
	DebugLog.log("Query inventory finished.");
	if (result.isFailure()) {
		DebugLog.log("Failed to query inventory: " + result);
	    onRestoreError(result);
	    return;
	}
	DebugLog.log("Query inventory was successful:" + result);
	DebugLog.log("Query inventory was successful inv:" + inventory);
	boolean isPremiumPurchase = (inventory
		.getPurchase("com.pelnevio.bibleoffline_pt_kja.item.msgpt") != null);
	isPremium = isPremiumPurchase;
	// A successful query without the purchase is still reported through onRestoreError, carrying a
	// success result.
	if (isPremiumPurchase == false) {
	    onRestoreError(result);
		DebugLog.log("Usuário não é premium: " + result);
	} else
	    onItemRestored(result, inventory);

	DebugLog.log("User is " + (isPremium ? "PREMIUM" : "NOT PREMIUM"));

	// Finishes after the hooks even if a subclass hook already called finish.
	finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);

	// Pass on the activity result to the helper for handling
	billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * The query fetches the whole inventory, and its result is tested against the ID hard-coded in
     * inventoryListener.
     */
    protected void restoreItem(String item) {

	DebugLog.log("Entrei para o restorepurchade: " + item);

	List<String> additionalSkuList = new ArrayList<String>();

	additionalSkuList.add(item);

	// An exception here is swallowed, so no hook runs and the activity stays open with its preset
	// RESULT_CANCELED.
	try {
	    billingHelper
		    .queryInventoryAsync(inventoryListener);
	} catch (Exception e) {
	}
    }

    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	@Override
	public void onQueryInventoryFinished(com.android.vending.billing.util.IabResult result,
		com.android.vending.billing.util.Inventory inventory) {
	    // Is it a failure?
	    DebugLog.log("Query inventory finished.");
	    if (result.isFailure()) {
		DebugLog.log("Failed to query inventory: " + result);
		onRestoreError(result);
		return;
	    }
	    DebugLog.log("Query inventory was successful:" + result);
	    DebugLog.log("Query inventory was successful inv:" + inventory);
	    boolean isPremiumPurchase = (inventory
		    .getPurchase("com.pelnevio.bibleoffline_pt_kja.item.msgpt") != null);
	    // Written before the hooks run, so onRestoreError and onItemRestored can already read the
	    // new value.
	    isPremium = isPremiumPurchase;
	    if (isPremiumPurchase == false) {
		onRestoreError(result);
		DebugLog.log("Usuário não é premium: " + result);
	    } else
		onItemRestored(result, inventory);

	    DebugLog.log("User is "
		    + (isPremium ? "PREMIUM" : "NOT PREMIUM"));
	    finish();
	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_purchase);
	// Preset so that closing before any query result reports cancellation to the caller.
	setResult(RESULT_CANCELED);

	billingHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

	// Setup reports asynchronously to onIabSetupFinished; restoreItem must wait for
	// onBillingReady.
	billingHelper.startSetup(this);
    }

    @Override
    protected void onDestroy() {

	// Disposed before super.onDestroy so the helper is released while the activity is still valid.
	disposeHelper();
	super.onDestroy();
    }

    protected abstract void onBillingUnavailable();

    protected abstract void onBillingReady();
}
