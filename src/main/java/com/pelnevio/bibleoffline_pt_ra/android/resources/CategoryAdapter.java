/*
 * Binds each PlanItem from a list held as given to a plan_item_category tile, showing its icon and
 * title and painting its background either from the colour resource in the position field or from
 * the layout's own background. The holder records that default background once, when it is
 * inflated, so a recycled tile that showed a colour can get it back. The listener is optional and
 * can be set or replaced at any time, because a tap reads it only when it happens.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;

import java.util.List;

/**
 * Plan categories as coloured tiles (icon and name). An item's position field holds the tile's
 * colour resource (1 when it has none). A tap hands the category's index to the listener.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    private final List<PlanItem> items;
    private final Context context;
    private CategoryClickListener categoryClickListener;

    public interface CategoryClickListener {
        void onCategorySelected(int position);
    }

    public CategoryAdapter(List<PlanItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setCategoryClickListener(CategoryClickListener listener) {
        this.categoryClickListener = listener;
    }

    static final class CategoryViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        /**
         * Captured once per holder from the inflated layout, and null when the layout has no
         * background.
         */
        final Drawable.ConstantState defaultBackground;

        CategoryViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.plan_icon);
            title = v.findViewById(R.id.string_titulo);
            Drawable background = v.getBackground();
            defaultBackground = background != null ? background.getConstantState() : null;
        }
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CategoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.plan_item_category, parent, false));
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        PlanItem item = items.get(position);
        holder.icon.setImageDrawable(item.icon);
        holder.title.setText(item.title);
        // Without the else branch, a recycled tile would keep the colour of the category it showed
        // before.
        if (item.position != 1) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, item.position));
        } else {
            // newDrawable builds a separate drawable from the saved state, so tiles do not share
            // one background object.
            holder.itemView.setBackground(holder.defaultBackground != null ? holder.defaultBackground.newDrawable() : null);
        }
        holder.itemView.setOnClickListener(v -> {
            if (categoryClickListener != null) {
                // The position is read at tap time, so it is RecyclerView.NO_POSITION if the row
                // has been removed but not yet rebound.
                categoryClickListener.onCategorySelected(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
