package com.pelnevio.bibleoffline_pt_ra.android.bill.ui;

import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.bill.ui.base.BaseBillingActivity;

import app.core.base.util.log.DebugLog;

/**
 * Restores the no-ads item. Finishes with RESULT_OK (and "purchaseData") only when the store's
 * inventory holds that item; otherwise with RESULT_CANCELED.
 */
public class RestorePurchaseActivity extends BaseBillingActivity implements IabHelper.OnIabSetupFinishedListener,
        IabHelper.QueryInventoryFinishedListener {

    private IabHelper billingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        setResult(RESULT_CANCELED);
        billingHelper = new IabHelper(this, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAki6s4uG+Rjn8QWxfM82QcMPWQZMFkhE0e7rx2TMEP3uOmkFzfesltcmCEuAF1SVoTLWpTzhr3lvd89x6OU+qjlIJu2F997gR8ZWk4kqy+VHwDnMVE4sTbhQuTaeQuUci7JnYPOldlRCEzm6MmFRCh6Wc+fr2lh6fx0g9U8Rc7I6c7iRhC537CCspwf+/3dYnMOnIIMUP5g+RDqhABGHh/1/eeK0hNXpkRwIKKTeYJqNdzT4lQSM5L6brbJuUWtGc+qol6udcKZbRDlYBIj6Ssd4D0XTaU0ryZzWpa5EPhfwiYedbiP2AuAjE5g66LIeU7nI6tPiafD5C8UchBz+DGQIDAQAB");
        billingHelper.startSetup(this);
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        if (result.isFailure()) {
            DebugLog.log("Problem setting up In-app Billing: " + result);
            showLongToast("Sorry buying the item is not available at this current time");
            finish();
            return;
        }
        try {
            billingHelper.queryInventoryAsync(this);
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        Purchase purchase = result.isSuccess() ? inventory.getPurchase(PurchasePassportActivity.SKU_NOADS) : null;
        DebugLog.log("User is " + (purchase != null ? "PREMIUM" : "NOT PREMIUM") + ": " + result);
        if (purchase != null) {
            setResult(RESULT_OK, new Intent().putExtra("purchaseData", purchase.getOriginalJson()));
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (billingHelper != null) billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
            } catch (Exception e) {
            }
        }
        billingHelper = null;
        super.onDestroy();
    }
}
