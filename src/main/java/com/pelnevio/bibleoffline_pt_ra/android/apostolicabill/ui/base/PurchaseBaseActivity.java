/*
 * Runs the in-app billing purchase flow for subclasses. onCreate builds an IabHelper and starts
 * its setup with this activity as listener, and onIabSetupFinished then calls onSetupSucceeded or
 * onSetupFailed. PurchasePassportActivity calls launchPurchase from onSetupSucceeded. The store's
 * reply comes back through onActivityResult to the helper, which calls onIabPurchaseFinished. That
 * method routes to onPurchaseError or onPurchaseSuccess and finishes the activity.
 */
package com.pelnevio.bibleoffline_pt_ra.android.apostolicabill.ui.base;

import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.pelnevio.bibleoffline_pt_kja.R;

import app.core.base.util.log.DebugLog;

/**
 * Background activity que gerencia a compra de um item da loja
 *
 */
public abstract class PurchaseBaseActivity extends BaseMessageActivity implements IabHelper.OnIabSetupFinishedListener,
        IabHelper.OnIabPurchaseFinishedListener {

    /**
     * Created in onCreate and set to null by disposeHelper, so every method that uses it assumes
     * onCreate has run and onDestroy has not.
     */
    private IabHelper billingHelper;

    private void disposeHelper() {
        if (billingHelper != null) {
            // An exception from dispose is ignored so that onDestroy still reaches
            // super.onDestroy.
            try {
                billingHelper.dispose();
            } catch (Exception e) {
                // No problem
            }
        }

        billingHelper = null;
    }

    /**
     * Chamado quando a tentativa de compra falha.
     *
     * @param result the result of the purchase action.
     */
    protected void onPurchaseError(IabResult result) {
        DebugLog.log("Error purchasing: " + result);
    }

    /**
     * Chamado quando a tentativa de compra foi successful.
     *
     * @param result   the result of the purchase action.
     * @param purchase purchase detail.
     */
    protected void onPurchaseSuccess(IabResult result, Purchase purchase) {
        DebugLog.log("Item purchased: " + result);
    }

    /**
     * Inicia a tentativa/carregamento do dialogo de compra
     */
    protected void launchPurchase(String skuPassportName) {
        try {
            // Request code 123 tags the launched store screen so handleActivityResult can match
            // its reply. An exception while launching is swallowed, and no purchase callback
            // follows.
            billingHelper.launchPurchaseFlow(this, skuPassportName, 123, this);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        DebugLog.log("PurchaseInfo: " + purchase);
        if (result.isFailure()) {
            onPurchaseError(result);
        } else {
            // A successful result for any other SKU calls neither callback, so the activity
            // finishes with the RESULT_CANCELED set in onCreate.
            if ("com.pelnevio.bibleoffline_pt_kja.item.apostolica".equals(purchase.getSku())) {
                onPurchaseSuccess(result, purchase);

            }
        }

        finish();
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess()) {
            DebugLog.log("In-app Billing set up " + result);
            onSetupSucceeded();
        } else {
            DebugLog.log("Problem setting up In-app Billing: " + result);
            onSetupFailed();
        }
    }

    protected abstract void onSetupSucceeded();

    protected abstract void onSetupFailed();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the store's reply so the helper can complete the flow that launchPurchase
        // started and call onIabPurchaseFinished.
        billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        setResult(RESULT_CANCELED);

        // Configura a Helper de Fatura
        billingHelper = new IabHelper(this, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAki6s4uG+Rjn8QWxfM82QcMPWQZMFkhE0e7rx2TMEP3uOmkFzfesltcmCEuAF1SVoTLWpTzhr3lvd89x6OU+qjlIJu2F997gR8ZWk4kqy+VHwDnMVE4sTbhQuTaeQuUci7JnYPOldlRCEzm6MmFRCh6Wc+fr2lh6fx0g9U8Rc7I6c7iRhC537CCspwf+/3dYnMOnIIMUP5g+RDqhABGHh/1/eeK0hNXpkRwIKKTeYJqNdzT4lQSM5L6brbJuUWtGc+qol6udcKZbRDlYBIj6Ssd4D0XTaU0ryZzWpa5EPhfwiYedbiP2AuAjE5g66LIeU7nI6tPiafD5C8UchBz+DGQIDAQAB");
        billingHelper.startSetup(this);
    }

    @Override
    protected void onDestroy() {
        disposeHelper();

        super.onDestroy();
    }

}
