/*
 * Binds each CardItem to a row inflated from item_niv_01, filling a name, an icon and a progress
 * bar, and passes row taps on to a BookClickListener. Each ViewHolder makes itself its row's click
 * and long-click handler when it is created. onBindViewHolder then fills the views and gives the
 * holder a fresh ItemClickListener that calls the adapter's listener with the tapped view and
 * position. The list is held by reference and can be swapped with updateItems. selectedItems
 * decides which rows are drawn activated.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.util.SparseBooleanArray;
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
 * Lists CardItem rows in the item_niv_01 layout. A click and a long click on a row both reach
 * BookClickListener as the same onItemClick call.
 */
public class BookListAdapter extends RecyclerView.Adapter<BookListAdapter.ViewHolder> {
    private BookClickListener listener;
    /**
     * Held as given, not copied, so changes the caller makes show after a notify call;
     * getItemCount reads its size directly.
     */
    public List<CardItem> items;

    public interface BookClickListener {
        void onItemClick(View v, int position);
    }

    /**
     * Keyed by adapter position; a position missing from it counts as not selected when a row is
     * bound.
     */
    public SparseBooleanArray selectedItems;

    public BookListAdapter(List<CardItem> modelData, BookClickListener listener) {
        if (modelData == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }
        this.listener = listener;
        items = modelData;
        selectedItems = new SparseBooleanArray();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final CardItem item = items.get(position);
        holder.nameView.setText(String.valueOf(item.title));
        // score and level go to setVisibility, so they must hold View visibility constants such as
        // View.VISIBLE or View.GONE; position becomes the bar's progress value.
        holder.imageView.setVisibility(item.score);
        holder.imageView.setImageDrawable(item.icon);
        // Rows made with a letter avatar (book and hymn lists) show it in place of the icon.
        if (item.link != null) holder.imageView.setImageDrawable(item.link);
        // The book list reads the row's book code back from the clicked view's tag.
        holder.itemView.setTag(item.status);
        holder.progressBar.setProgress(item.position);
        holder.progressBar.setVisibility(item.level);
        // Reading with default false means only positions stored as true look activated, and a
        // recycled row is reset on each bind.
        holder.itemView.setActivated(selectedItems.get(position, false));
        // The callback is replaced on every bind, so a recycled holder never keeps an earlier
        // row's wiring; the position it reports comes from the holder at tap time.
        holder.setItemClickListener(new ViewHolder.ItemClickListener() {
            @Override
            public void onItemClick(View v, int pos, boolean isLongClick) {
                listener.onItemClick(v, pos);

            }
        });
    }

    /** Shows another list (a search's matches, or the whole list again). */
    public void updateItems(List<CardItem> newItems) {
        // newItems is used as given and must not be null, since getItemCount calls size on it;
        // notifyDataSetChanged rebinds every visible row.
        items = newItems;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_niv_01, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {

        public TextView nameView;
        public ImageView imageView;
        public ProgressBar progressBar;
        private ItemClickListener listener;

        public ViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.txt_name);
            imageView = (ImageView) itemView.findViewById(R.id.img_name);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar_name);
            // Registering the holder for both events lets a tap anywhere on the row reach the
            // callback set by setItemClickListener.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void setItemClickListener(ItemClickListener itemClickListener) {
            this.listener = itemClickListener;
        }

        @Override
        public void onClick(View v) {
            // getPosition is read when the tap happens, not when the row was bound.
            listener.onItemClick(v, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            listener.onItemClick(v, getPosition(), true);
            // Returning true consumes the long press, so Android does not also deliver an onClick
            // for it.
            return true;
        }

        public interface ItemClickListener {
            void onItemClick(View v, int pos, boolean isLongClick);
        }
    }

}
