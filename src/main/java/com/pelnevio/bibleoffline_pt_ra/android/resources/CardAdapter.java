/*
 * Binds a list of PersonItem entries to card rows in a RecyclerView, showing each item's name, age
 * and photo. onCreateViewHolder inflates the card layout, and CardViewHolder finds its child views
 * once and handles clicks and long clicks on the whole row itself. On each bind the adapter gives
 * the holder a new CardActionListener. That listener passes both kinds of tap, with the holder's
 * position, to the CardItemClickListener given to the constructor, and drops the long-click flag.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;

import app.model.PersonItem;

import java.util.List;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {

    /**
     * Kept as the same list object the caller passed, not a copy; binding and the item count both
     * read it by position.
     */
    List<PersonItem> items;
    private CardItemClickListener clickListener;

    /**
     * A null clickListener is not rejected here; taps then throw inside the holder, and the
     * holder's catch swallows it, so nothing happens.
     */
    public CardAdapter(List<PersonItem> items, Context mContext, CardItemClickListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(final CardViewHolder holder, final int position) {
        // If any step throws, the remaining steps are skipped and the row keeps whatever a
        // recycled holder showed before; the exception is discarded.
        try {
            holder.nameText.setText(items.get(position).name);
            holder.ageText.setText(items.get(position).age);
            holder.photoImage.setImageResource(items.get(position).photoId);
            // The listener is replaced on every bind so a recycled holder never reports to an old
            // one; its position parameter hides the bound position and carries the holder's
            // position at tap time.
            holder.setListener(new CardViewHolder.CardActionListener() {
                @Override
                public void onItemAction(View itemView, final int position, boolean longClick) {
                    clickListener.onItemClick(itemView, position);
                }
            });

        } catch (Exception ignored) {
        }
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_geochurch, viewGroup, false);
        return new CardViewHolder(view);
    }

    /**
     * Finds the three child views once at creation and acts as the click and long-click handler
     * for the row's root view.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView nameText, ageText;
        ImageView photoImage;
        private CardActionListener listener;

        CardViewHolder(View itemView) {
            super(itemView);
            CardView cv = (CardView) itemView.findViewById(R.id.cv);
            nameText = (TextView) itemView.findViewById(R.id.person_name);
            ageText = (TextView) itemView.findViewById(R.id.person_age);
            photoImage = (ImageView) itemView.findViewById(R.id.person_photo);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void setListener(CardActionListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            try {
                // The position is read when the tap happens, not when the row was bound; any
                // exception from the listener chain is caught and the tap is ignored.
                listener.onItemAction(v, getPosition(), false);
            } catch (Exception ignored) {
            }
        }

        @Override
        public boolean onLongClick(View v) {
            try {
                listener.onItemAction(v, getPosition(), true);
            } catch (Exception ignored) {
            }
            // Returning true marks the long press as consumed, so Android does not also deliver a
            // normal click for it.
            return true;
        }

        public interface CardActionListener {

            void onItemAction(View view, int position, boolean longClick);
        }
    }

    public interface CardItemClickListener {

        void onItemClick(View v, int position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
