package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_kja.R;

/**
 * The ways to share a verse (Facebook, WhatsApp, as an image, other apps): one row each, its name
 * and its icon, in the list_action layout.
 */
public class ShareOptionsAdapter extends ArrayAdapter<String> {
    private final String[] names;
    private final Integer[] icons;

    public ShareOptionsAdapter(Context context, String[] names, Integer[] icons) {
        super(context, R.layout.list_action, R.id.text1, names);
        this.names = names;
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.list_action, parent, false);
        ((TextView) view.findViewById(R.id.text1)).setText(names[position]);
        ((ImageView) view.findViewById(R.id.logo)).setImageResource(icons[position]);
        return view;
    }
}
