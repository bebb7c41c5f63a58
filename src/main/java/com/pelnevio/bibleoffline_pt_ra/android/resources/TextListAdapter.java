/*
 * Binds a list of strings to tappable items with white text and hands each tap to
 * ItemClickListener with its position. The background colour of each item depends on its position.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;

import java.util.List;

public class TextListAdapter extends RecyclerView.Adapter<TextViewHolder>{
    private List<String> items;
    private ItemClickListener mClickListener;
    /**
     * data is stored by reference, so the caller's later edits to it appear after a notify call.
     */
    public TextListAdapter(List<String> data, Integer resource, ItemClickListener listener) {

        this.items = data;
        this.mClickListener = listener;
    }

    private void handleClick(int position, View view) {
        mClickListener.onItemClick(view, position);

    }

    @Override
    public void onBindViewHolder(TextViewHolder viewHolder, final int position) {
        String item = items.get(position);
        viewHolder.text.setText(item);
        // настройка отображения
        viewHolder.text.setTextSize(18);
        viewHolder.text.setTextColor(androidx.core.content.ContextCompat.getColor(viewHolder.text.getContext(), R.color.white));
        // Positions 0 to 38 get the biblia_texto background and positions from 39 on get
        // icon_colors, so position 38 is biblia_texto and 39 is icon_colors. Both branches set a
        // background, so a recycled view never keeps the other colour.
        if (!(position<39))
            viewHolder.text.setBackgroundResource(R.color.icon_colors);
        else
            viewHolder.text.setBackgroundResource(R.color.biblia_texto);

        // The listener receives the position captured at bind time.
        viewHolder.text.setOnClickListener(v -> handleClick(position,v));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item, parent, false);

        return new TextViewHolder(v);
    }


    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

}
