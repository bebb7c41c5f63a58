/*
 * Activity that starts a purchase as soon as it is created and afterwards sends the user back to a
 * home screen. onCreate sets up the backup manager and the "Options" preferences editor that the
 * result handlers reuse, then calls launch() on the launcher supplied by the base billing
 * activity. A result for request code 2012 with RESULT_OK saves the ad-free flag. Either way, the
 * user goes to the drawer home when "escolheumenu" is 1, which is also the default, and to the
 * plain home otherwise.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.bill.ui.base.BaseBillingActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;

public class AppBuyAfter extends BaseBillingActivity  {
	private static final int PURCHASING_ITEM_REQUEST_CODE = 2012;
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(PURCHASING_ITEM_REQUEST_CODE == requestCode) {
			if (RESULT_OK == resultCode) {
				onPurchaseSucceeded();
			} else {
				onPurchaseFailed();
			}
		}
	}
	/**
	 * These are created in onCreate and used by the result handlers, so those handlers rely on
	 * onCreate having run.
	 */
	private BackupManager backupManager;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase);
		backupManager = new BackupManager(this);
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.commit();
		getLauncher().launch();
	}

	private void onPurchaseSucceeded() {
        editor.putBoolean("compra_noads", true);
        editor.commit();
        backupManager.dataChanged();
    	app.core.base.util.log.DebugLog.log("Passport purchased");
		showLongToast(getString(R.string.purchase_successful));
		// A missing "escolheumenu" value counts as 1, so the drawer variant is the default
		// destination.
		Integer escolheumenu = this.prefs.getInt("escolheumenu", 1);
		Intent nextScreen = null;
		if (escolheumenu.intValue() == 1) {
		nextScreen = new Intent(getApplicationContext(), YourAppMainActivityDrawer.class);
		} else {
		nextScreen = new Intent(getApplicationContext(), YourAppMainActivity.class);
		}
		startActivity(nextScreen);
	}

	private void onPurchaseFailed() {
    	app.core.base.util.log.DebugLog.log("Passport purchase failed");
		showLongToast(getString(R.string.purchase_no_successful));
		Integer escolheumenu = this.prefs.getInt("escolheumenu", 1);
		Intent nextScreen = null;
		if (escolheumenu.intValue() == 1) {
		nextScreen = new Intent(getApplicationContext(), YourAppMainActivityDrawer.class);
		} else {
		nextScreen = new Intent(getApplicationContext(), YourAppMainActivity.class);
		}
		startActivity(nextScreen);
	}
}
