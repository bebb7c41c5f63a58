// Stand-in for the in-app billing helper (IabHelper): there is no store here, so it answers unpaid.
// Setup succeeds, the inventory holds no purchase and a purchase flow ends as cancelled by the user.
// Only a test may give the user a purchase, through setTestPurchase.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_BAD_RESPONSE = -1002;

    private static final Map<String, Purchase> testPurchases = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private boolean disposed;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * Test hook only: with a JSON the store reports that the user owns this item (and a purchase flow for it
     * succeeds); with null the item is no longer owned. Nothing in the app calls this.
     */
    public static void setTestPurchase(String sku, String originalJson) {
        if (originalJson == null) testPurchases.remove(sku);
        else testPurchases.put(sku, new Purchase(sku, originalJson));
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        handler.post(() -> {
            setupDone = true;
            if (listener != null) {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        final Inventory inventory = new Inventory(testPurchases);
        handler.post(() -> {
            if (!disposed && listener != null) {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /** A flow for an item that a test added ends as bought; any other ends as cancelled by the user. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
        checkSetupDone("launchPurchaseFlow");
        final Purchase owned = testPurchases.get(sku);
        handler.post(() -> {
            if (disposed || listener == null) return;
            if (owned != null) {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), owned);
            } else {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            }
        });
    }

    /** No flow starts another activity here, so no result belongs to the helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setupDone = false;
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!setupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }
}
