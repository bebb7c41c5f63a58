/*
 * Shows a list of ReadingNote items as cards in a RecyclerView, each with the note's title and a
 * localized read or unread label. Each holder looks up its two text views once, and every bind
 * refills them from the item at that position. The adapter keeps the list it was given rather than
 * copying it, so the item count and each bind read that same list.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;

import java.util.List;

import app.model.ReadingNote;

/** The user's prayer requests: the text, and whether it has been read ("lida"). */
public class PrayerAdapter extends RecyclerView.Adapter<PrayerAdapter.PrayerViewHolder> {

    /**
     * Holds the two text views so a recycled card is refilled without searching its view tree
     * again.
     */
    static class PrayerViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView notaView;

        PrayerViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.title);
            notaView = v.findViewById(R.id.nota);
        }
    }

    private final List<ReadingNote> items;
    private final Context context;

    public PrayerAdapter(List<ReadingNote> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public PrayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PrayerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cardestudoslayout, parent, false));
    }

    @Override
    public void onBindViewHolder(PrayerViewHolder holder, int position) {
        ReadingNote item = items.get(position);
        holder.titleView.setText(item.title);
        // lida is a Boolean that may be null. Boolean.TRUE.equals counts null as unread, like
        // false, and avoids unboxing a null.
        holder.notaView.setText(context.getString(Boolean.TRUE.equals(item.lida) ? R.string.apo_oracao_lida : R.string.apo_oracao_nao_lida));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
