/*
 * Binds each CardItem to an item_lang_01 row, setting the title, the icon, the icon's visibility,
 * and the progress bar's value and visibility straight from the item's fields. Row taps reach the
 * listener with the row's current adapter position.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;

import java.util.List;

/**
 * Rows of the audio download tab: a book title with its download or saved icon. score and level
 * are the icon's and the progress bar's visibility, as in BookListAdapter2.
 */
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * The list is held as given, not copied, so changes show only after the owner notifies the
     * adapter.
     */
    private final List<CardItem> items;
    private final ItemClickListener listener;

    public LanguageAdapter(List<CardItem> items, ItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lang_01, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        CardItem item = items.get(position);
        holder.nameText.setText(item.title);
        holder.nameImage.setImageDrawable(item.icon);
        // score is passed to setVisibility, so it must hold View.VISIBLE, INVISIBLE or GONE; level
        // below must do the same.
        holder.nameImage.setVisibility(item.score);
        // ProgressBar clamps this value to its own min and max range.
        holder.progressBar.setProgress(item.position);
        holder.progressBar.setVisibility(item.level);
        // A new click listener is set on every bind, so a recycled row never keeps an earlier
        // row's handler. The position is read at tap time, so it follows any moves made since the
        // bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final ImageView nameImage;
        final ProgressBar progressBar;

        ViewHolder(View v) {
            super(v);
            nameText = v.findViewById(R.id.txt_name);
            nameImage = v.findViewById(R.id.img_name);
            progressBar = v.findViewById(R.id.progressBar_name);
        }
    }
}
