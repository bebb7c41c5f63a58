/*
 * Wraps a context so callers can show a toast from just a message, long or short; each call builds
 * a new Toast and shows it at once.
 */
package com.pelnevio.bibleoffline_pt_ra.android.msgbill.ui.toast;

import android.content.Context;
import android.widget.Toast;

public class ToastNotifier {

	private final Context context;

	public ToastNotifier(Context context) {
		this.context = context;
	}

	private Toast makeToast(String message, int duration) {
		return Toast.makeText(context, message, duration);
	}

	public void showLong(String message) {
		makeToast(message, Toast.LENGTH_LONG).show();
	}

	public void showShort(String message) {
		makeToast(message, Toast.LENGTH_SHORT).show();
	}
}
