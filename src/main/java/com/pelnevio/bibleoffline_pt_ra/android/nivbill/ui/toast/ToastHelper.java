/*
 * Wraps Android toasts around one Context kept for the helper's lifetime. showLong and showShort
 * each build a new toast with the matching duration constant and show it at once.
 */
package com.pelnevio.bibleoffline_pt_ra.android.nivbill.ui.toast;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    private final Context context;
    public ToastHelper(Context context) {
        this.context = context;
    }
    private Toast makeToast(String text, int length){
        return Toast.makeText(context, text, length);
    }
    public void showLong(String text){
        makeToast(text, Toast.LENGTH_LONG).show();
    }
    public void showShort(String text){
        makeToast(text, Toast.LENGTH_SHORT).show();
    }
}
