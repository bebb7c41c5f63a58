package com.pelnevio.bibleoffline_pt_ra.android.bill.ui.base;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/** Base of the no-ads purchase screens (RemoveAdsActivity, AppBuy, AppBuyAfter and the store screens). */
public abstract class BaseBillingActivity extends AppCompatActivity {

    protected void showLongToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
