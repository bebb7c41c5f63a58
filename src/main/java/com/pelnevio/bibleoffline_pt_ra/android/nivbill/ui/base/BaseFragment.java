/*
 * Fragment counterpart of the base activity, giving subclasses short toasts through a helper built
 * on the hosting activity.
 */
package com.pelnevio.bibleoffline_pt_ra.android.nivbill.ui.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelnevio.bibleoffline_pt_ra.android.nivbill.ui.toast.ToastHelper;

public abstract class BaseFragment extends Fragment {

	private ToastHelper notifier;

	protected void showShortToast(String msg) {
		notifier.showShort(msg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getActivity();
		// onCreate runs after the fragment is attached, so getActivity returns the host here.
		notifier = new ToastHelper(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		notifier = null;
	}

}
