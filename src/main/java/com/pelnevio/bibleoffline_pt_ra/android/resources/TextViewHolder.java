/*
 * Holds the single TextView with id text from an inflated item layout, found once per holder so
 * binding can set it directly.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.inmobi.ads.R;

public class TextViewHolder extends RecyclerView.ViewHolder{
    public TextView text;

    public TextViewHolder(View itemView) {
        super(itemView);
        text = (TextView) itemView.findViewById(R.id.text);
    }

}
