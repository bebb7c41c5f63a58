/*
 * Builds the rows for the list of share targets in shareNote's dialog; each row shows an app's
 * label and icon. The items are ResolveInfo objects passed in as a plain Object array and cast
 * when each row is built.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tappx.sdk.android.R;

public class ShareTargetAdapter extends ArrayAdapter {
    Activity activity;
    Object[] items;
    int layoutResId;

    public ShareTargetAdapter(Activity activity, int layoutResId, Object[] objects) {
        super(activity, layoutResId, objects);
        this.activity = activity;
        this.items = objects;
        this.layoutResId = layoutResId;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // The label and icon are loaded from the target app's ApplicationInfo through the package
        // manager, so two activities from the same app show the same label and icon.
        View view = this.activity.getLayoutInflater().inflate(this.layoutResId, null);
        ((TextView) view.findViewById(R.id.text1)).setText(((ResolveInfo) this.items[position]).activityInfo.applicationInfo.loadLabel(this.activity.getPackageManager()).toString());
        ((ImageView) view.findViewById(com.pelnevio.bibleoffline_pt_kja.R.id.logo)).setImageDrawable(((ResolveInfo) this.items[position]).activityInfo.applicationInfo.loadIcon(this.activity.getPackageManager()));
        return view;
    }
}
