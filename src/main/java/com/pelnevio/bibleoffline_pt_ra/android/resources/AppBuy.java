/*
 * Handles the result of a purchase request and offers a prompt that leads into the purchase
 * screen. When the result for request code 2012 arrives, success stores the ad-free flag in the
 * "Options" preferences and asks for a backup; any other result code only logs and shows a toast.
 * Separately, checkRateReminder counts launches in its own preference file. Once enough launches
 * and days have passed, it shows a dialog whose positive button opens AppBuyAfter.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.bill.ui.base.BaseBillingActivity;

public class AppBuy extends BaseBillingActivity  {
	private static final int PURCHASING_ITEM_REQUEST_CODE = 2012;
	/**
	 * The base class handles the result first. Only results tagged with this activity's request
	 * code are read here, and anything other than RESULT_OK, including a cancel, counts as a
	 * failure.
	 */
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

	private void onPurchaseFailed() {
    	app.core.base.util.log.DebugLog.log("Passport purchase failed");
		showLongToast(getString(R.string.purchase_no_successful));
	}

	private void onPurchaseSucceeded() {
		BackupManager backupManager = new BackupManager(this);
		SharedPreferences prefs = AppBuy.this.getSharedPreferences("Options", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("compra_noads", true);
		// commit() writes synchronously, so the flag is on disk before dataChanged() asks the
		// backup service to include the changed preferences.
		editor.commit();
		backupManager.dataChanged();
    	app.core.base.util.log.DebugLog.log("Passport purchased");
		showLongToast(getString(R.string.purchase_successful));
	}

	/**
	 * The editor comes from the caller's "apprater_buy" preferences, and only the neutral button
	 * uses it. A null editor is allowed; declining then just closes the dialog. The negative
	 * button closes without saving anything, so the prompt can appear again on a later check.
	 */
	public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(context.getString(R.string.rate_buy));
		dialog.setMessage(context.getString(R.string.enjoy_buy) + context.getString(R.string.moment_buy));
		dialog.setPositiveButton(context.getString(R.string.rate_buy), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				context.startActivity(new Intent(context, AppBuyAfter.class));
			}
		});
		dialog.setNeutralButton(context.getString(R.string.nothanks_buy), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (editor != null) {
					editor.putBoolean("dontshowagain_buy", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		dialog.setNegativeButton(context.getString(R.string.remind_buy), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.create().show();
	}

	/**
	 * Each call counts one launch and stamps the first-launch time if none is stored; 0 means
	 * unset. With a stored first launch at time T, the dialog appears on the seventh call or later
	 * once the clock reaches T + 259,200,000 ms, which is three days. That int product stays below
	 * Integer.MAX_VALUE.
	 */
	public static void checkRateReminder(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("apprater_buy", 0);
		if (prefs.getBoolean("dontshowagain_buy", false)) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		long launch_count = prefs.getLong("launch_count_buy", 0) + 1;
		editor.putLong("launch_count_buy", launch_count);

		Long date_firstLaunch = prefs.getLong("date_firstlaunch_buy", 0);
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch_buy", date_firstLaunch);
		}

		if (launch_count >= 7 && System.currentTimeMillis() >= date_firstLaunch
				+ (3 * 24 * 60 * 60 * 1000)) {
			showRateDialog(context, editor);
		}
		// The dialog does not block, so this commit saves the new count and first-launch time
		// right away. A later "no thanks" tap commits the flag through the same editor.
		editor.commit();
	}
}
