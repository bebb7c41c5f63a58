/*
 * Checks through in-app billing whether the user already owns one fixed item, for subclasses that
 * return its data. onCreate builds an IabHelper and starts setup, and onIabSetupFinished routes to
 * onSetupSucceeded or onSetupFailed. restorePurchase then starts an asynchronous inventory query.
 * Its answer goes to inventoryListener, which calls onRestoreSuccess when the inventory holds a
 * purchase of that item and onRestoreError otherwise, then finishes the activity.
 */
package com.pelnevio.bibleoffline_pt_ra.android.apostolicabill.ui.base;

import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.pelnevio.bibleoffline_pt_kja.R;

import java.util.ArrayList;
import java.util.List;

import app.core.base.util.log.DebugLog;

/**
 * Background activity que gerencia a restauracao da compra de um item da loja
 *
 *
 */
public abstract class RestoreBaseActivity extends BaseMessageActivity implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener {

    private IabHelper billingHelper;
    /**
     * Set by the latest successful inventory query: true only when the fixed SKU has a purchase.
     */
    boolean premium = false;
    /**
     * restorePurchase passes this listener to queryInventoryAsync. The activity's own
     * onQueryInventoryFinished has the same body.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            DebugLog.log("Query inventory finished.");
            // A failed query reports the error and returns before finish, so the subclass's
            // onRestoreError decides whether the activity closes.
            if (result.isFailure()) {
                DebugLog.log("Failed to query inventory: " + result);
                onRestoreError(result);
                return;
            }

            DebugLog.log("Query inventory was successful:" + result);

            // Do we have the premium upgrade?
            DebugLog.log("Query inventory was successful inv:" + inventory);

            Purchase premiumPurchase = inventory.getPurchase("com.pelnevio.bibleoffline_pt_kja.item.apostolica");
            // A null purchase means the item is not owned. That case counts as a restore error and
            // passes along the query's successful result.
            premium = (premiumPurchase != null);

            if (!premium) {
                onRestoreError(result);
                DebugLog.log("Usuário não é premium: " + result);
            } else {
                onRestoreSuccess(result, inventory);
            }
            DebugLog.log("User is " + (premium ? "PREMIUM" : "NOT PREMIUM"));
            // This covers both branches. After the error branch, the result stays RESULT_CANCELED
            // from onCreate unless the subclass set another.
            finish();
        }
    };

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
     * Chamado quando a tentativa de restauracao da compra falha.
     *
     * @param result the result of the purchase action.
     */
    protected void onRestoreError(IabResult result) {
        DebugLog.log("Error Restoring: " + result);
    }

    /**
     * Chamado quando a tentativa de restauracao da compra é bem sucessida.
     *
     * @param result   the result of the restore action.
     * @param inventory purchase detail.
     */
    protected void onRestoreSuccess(IabResult result, Inventory inventory) {
        DebugLog.log("Item Restored: " + result);
    }

    /**
     * Inicia a tentativa/carregamento da restauracao
     */
    protected void restorePurchase(String skuPassportName) {
        DebugLog.log("Entrei para o restorepurchade: " + skuPassportName);
        // Verifica se o item foi comprado ou nao
        List<String> skuList = new ArrayList<String>();
        skuList.add(skuPassportName);
        try {
            // The query runs asynchronously and answers through inventoryListener. An exception
            // while starting it is swallowed, so neither restore callback runs.
            billingHelper.queryInventoryAsync(inventoryListener);
        } catch (Exception ex) {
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

    /**
     * Applies the same checks as inventoryListener: a failure reports an error and returns,
     * otherwise ownership of the fixed SKU picks success or error, and then the activity finishes.
     */
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        DebugLog.log("Query inventory finished.");
        if (result.isFailure()) {
            DebugLog.log("Failed to query inventory: " + result);
            onRestoreError(result);
            return;
        }

        DebugLog.log("Query inventory was successful:" + result);

        // Do we have the premium upgrade?
        DebugLog.log("Query inventory was successful inv:" + inventory);

        Purchase premiumPurchase = inventory.getPurchase("com.pelnevio.bibleoffline_pt_kja.item.apostolica");
        premium = (premiumPurchase != null);

        if (!premium) {
            onRestoreError(result);
            DebugLog.log("Usuário não é premium: " + result);
        } else {
            onRestoreSuccess(result, inventory);
        }
        DebugLog.log("User is " + (premium ? "PREMIUM" : "NOT PREMIUM"));
        finish();
    }

    protected abstract void onSetupSucceeded();

    protected abstract void onSetupFailed();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Hands activity results to the helper, which needs onCreate to have run because
        // billingHelper is created there.
        billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        // Cancel is the default result, so any exit before a successful restore reports
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        // Configura a Helper de Fatura
        billingHelper = new IabHelper(this, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAki6s4uG+Rjn8QWxfM82QcMPWQZMFkhE0e7rx2TMEP3uOmkFzfesltcmCEuAF1SVoTLWpTzhr3lvd89x6OU+qjlIJu2F997gR8ZWk4kqy+VHwDnMVE4sTbhQuTaeQuUci7JnYPOldlRCEzm6MmFRCh6Wc+fr2lh6fx0g9U8Rc7I6c7iRhC537CCspwf+/3dYnMOnIIMUP5g+RDqhABGHh/1/eeK0hNXpkRwIKKTeYJqNdzT4lQSM5L6brbJuUWtGc+qol6udcKZbRDlYBIj6Ssd4D0XTaU0ryZzWpa5EPhfwiYedbiP2AuAjE5g66LIeU7nI6tPiafD5C8UchBz+DGQIDAQAB");
        // Setup runs asynchronously and reports to onIabSetupFinished. The helper is ready for
        // restorePurchase only after onSetupSucceeded.
        billingHelper.startSetup(this);
    }

    @Override
    protected void onDestroy() {
        disposeHelper();

        super.onDestroy();
    }

}
