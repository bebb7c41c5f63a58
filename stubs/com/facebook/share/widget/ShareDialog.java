// Stand-in for the Facebook SDK's ShareDialog: there is no Facebook app or SDK here, so it can never show
// (canShow is false) and the app takes its own share path.
package com.facebook.share.widget;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.facebook.share.model.ShareContent;

public class ShareDialog {
    public ShareDialog(Activity activity) {
    }

    public ShareDialog(Fragment fragment) {
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return false;
    }

    /** Shows nothing: the dialog cannot show here. */
    public void show(ShareContent content) {
    }
}
