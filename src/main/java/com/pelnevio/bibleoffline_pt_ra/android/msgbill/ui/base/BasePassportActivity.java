/*
 * Sets up IabHelper in onCreate with RESULT_CANCELED preset, then reports the outcome through the
 * abstract onBillingReady or onBillingUnavailable. A subclass calls restoreItem to query the
 * inventory. onQueryInventoryFinished looks up the msgpt product, stores the outcome in isPremium,
 * calls onItemRestored or onRestoreError, and finishes, except after a failed query. Both hooks
 * only log by default, so a subclass overrides them to act on the outcome, for example to set a
 * result.
 */
package com.pelnevio.bibleoffline_pt_ra.android.msgbill.ui.base;

import android.content.Intent;
import android.os.Bundle;

import app.core.base.util.log.DebugLog;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.pelnevio.bibleoffline_pt_kja.R;

/**
 * Twin of BasePurchaseActivity for the "purchase" screen: a restore of the one fixed product that
 * hands on the Purchase found in the inventory instead of the whole Inventory.
 */
public abstract class BasePassportActivity extends BaseBillingActivity implements
	IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener {
    private IabHelper billingHelper;

    /**
     * Package-private; set by each successful inventory query and false until one completes.
     */
    boolean isPremium = false;

    private void disposeHelper() {
	if (billingHelper != null) {
	    try {
		billingHelper.dispose();
	    } catch (Exception e) {
	    }
	}
	billingHelper = null;
    }

    /**
     * Called both on a failed query and when the query succeeds but the product is not owned.
     */
    protected void onRestoreError(IabResult result) {
	DebugLog.log("Error Restoring: " + result);
    }

    protected void onItemRestored(IabResult result, Purchase purchase) {
	DebugLog.log("Item Restored: " + result);
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
	if (result.isSuccess()) {
	    DebugLog.log("In-app Billing set up" + result);
	    onBillingReady();
	} else {
	    DebugLog.log("Problem setting up In-app Billing: " + result);
	    onBillingUnavailable();
	}
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	DebugLog.log("Query inventory finished.");
	// Returns before finish(), so after a failed query the screen stays open and onRestoreError is
	// the only signal.
	if (result.isFailure()) {
	    DebugLog.log("Failed to query inventory: " + result);
	    onRestoreError(result);
	    return;
	}
	Purchase purchase = inventory.getPurchase("com.pelnevio.bibleoffline_pt_kja.item.msgpt");
	isPremium = (purchase != null);
	if (!isPremium) {
	    onRestoreError(result);
	    DebugLog.log("Usuário não é premium: " + result);
	} else
	    onItemRestored(result, purchase);

	DebugLog.log("User is " + (isPremium ? "PREMIUM" : "NOT PREMIUM"));
	finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts the inventory query whose answer arrives in onQueryInventoryFinished; call it after
     * setup has succeeded, for example from onBillingReady.
     */
    protected void restoreItem(String item) {
	DebugLog.log("Entrei para o restorepurchade: " + item);
	try {
	    billingHelper.queryInventoryAsync(this);
	} catch (Exception e) {
	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_purchase);
	// Preset so that any finish without another setResult reports a cancellation.
	setResult(RESULT_CANCELED);

	billingHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
	billingHelper.startSetup(this);
    }

    @Override
    protected void onDestroy() {
	// disposeHelper ignores exceptions from dispose, so super.onDestroy() still runs.
	disposeHelper();
	super.onDestroy();
    }

    protected abstract void onBillingUnavailable();

    protected abstract void onBillingReady();
}
