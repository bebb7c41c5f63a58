/*
 * Base activity owning a ToastNotifier from onCreate until onDestroy clears it; showMessage shows
 * a long toast and showAlert a short one, so both work only between those two calls.
 */
package com.pelnevio.bibleoffline_pt_ra.android.msgbill.ui.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevio.bibleoffline_pt_ra.android.msgbill.ui.toast.ToastNotifier;

public abstract class BaseBillingActivity extends AppCompatActivity {


	private ToastNotifier messenger;



	@Override
    protected void onCreate( Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
		messenger = new ToastNotifier(this);
    }

	@Override
	protected void onDestroy() {
	super.onDestroy();
	this.messenger = null;
	}

	protected void showMessage(String text){
		messenger.showLong(text);
	}

	protected void showAlert(String text){
		messenger.showShort(text);
	}
}
