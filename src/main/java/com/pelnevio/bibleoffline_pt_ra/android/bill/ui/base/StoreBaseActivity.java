/*
 * Gives its subclasses a fixed lifecycle. onCreate presets RESULT_CANCELED and starts IabHelper
 * setup, and onIabSetupFinished calls onBillingReady only when setup succeeds. onActivityResult
 * forwards the store screen's reply so the subclass's listener fires, and onDestroy disposes the
 * helper. A subclass only needs to call setResult with RESULT_OK; any path that does not leaves
 * the preset cancellation.
 */
package com.pelnevio.bibleoffline_pt_ra.android.bill.ui.base;

import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.pelnevio.bibleoffline_pt_kja.R;

import app.core.base.util.log.DebugLog;

/**
 * Base of the no-ads store screens (buy and restore): sets billing up, finishes with RESULT_CANCELED when it is
 * unavailable, hands the store's results to it and disposes of it.
 */
public abstract class StoreBaseActivity extends BaseBillingActivity implements IabHelper.OnIabSetupFinishedListener {

    /**
     * Used by subclasses in onBillingReady; null after onDestroy.
     */
    protected IabHelper billingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        // Preset first, so every early finish below reports a cancellation without further code.
        setResult(RESULT_CANCELED);
        billingHelper = new IabHelper(this, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAki6s4uG+Rjn8QWxfM82QcMPWQZMFkhE0e7rx2TMEP3uOmkFzfesltcmCEuAF1SVoTLWpTzhr3lvd89x6OU+qjlIJu2F997gR8ZWk4kqy+VHwDnMVE4sTbhQuTaeQuUci7JnYPOldlRCEzm6MmFRCh6Wc+fr2lh6fx0g9U8Rc7I6c7iRhC537CCspwf+/3dYnMOnIIMUP5g+RDqhABGHh/1/eeK0hNXpkRwIKKTeYJqNdzT4lQSM5L6brbJuUWtGc+qol6udcKZbRDlYBIj6Ssd4D0XTaU0ryZzWpa5EPhfwiYedbiP2AuAjE5g66LIeU7nI6tPiafD5C8UchBz+DGQIDAQAB");
        billingHelper.startSetup(this);
    }

    /** Billing is set up: starts the store request. */
    protected abstract void onBillingReady() throws Exception;

    @Override
    public void onIabSetupFinished(IabResult result) {
        if (result.isFailure()) {
            DebugLog.log("Problem setting up In-app Billing: " + result);
            showLongToast("Sorry buying the item is not available at this current time");
            finish();
            return;
        }
        try {
            // An exception while starting the store request ends the screen with the preset
            // RESULT_CANCELED.
            onBillingReady();
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Skipped when the helper is null, for example after onDestroy.
        if (billingHelper != null) billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (billingHelper != null) {
            try {
                // Exceptions from dispose are ignored so that super.onDestroy() still runs.
                billingHelper.dispose();
            } catch (Exception e) {
            }
        }
        billingHelper = null;
        super.onDestroy();
    }
}
