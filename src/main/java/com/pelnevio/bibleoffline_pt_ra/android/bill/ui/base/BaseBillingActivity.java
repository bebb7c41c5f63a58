package com.pelnevio.bibleoffline_pt_ra.android.bill.ui.base;

import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevio.bibleoffline_pt_ra.android.bill.ui.PurchasePassportActivity;

/** Base of the no-ads purchase screens (RemoveAdsActivity, AppBuy, AppBuyAfter and the store screens). */
public abstract class BaseBillingActivity extends AppCompatActivity {
    /** The request code under which the purchase screen's result comes back to onActivityResult. */
    public static final int PURCHASING_ITEM_REQUEST_CODE = 2012;

    /** Starts the no-ads purchase screen for a result. */
    public interface Launcher {
        void launch();
    }

    protected Launcher getLauncher() {
        return () -> startActivityForResult(new Intent(this, PurchasePassportActivity.class), PURCHASING_ITEM_REQUEST_CODE);
    }

    protected void showLongToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
