/*
 * Base activity that owns one toast helper for its lifetime; the helper is created in onCreate and
 * dropped in onDestroy.
 */
package com.pelnevio.bibleoffline_pt_ra.android.nivbill.ui.base;

import android.app.Activity;
import android.os.Bundle;

import com.pelnevio.bibleoffline_pt_ra.android.nivbill.ui.toast.ToastHelper;

public abstract class BaseActivity extends Activity {

	private ToastHelper notifier;

	/**
	 * Valid only between onCreate and onDestroy, because the helper is null outside that window.
	 */
	protected void showLongToast(String msg) {
		notifier.showLong(msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		notifier = new ToastHelper(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		notifier = null;
	}
}
