package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;

import app.model.ReadingNote;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of themes (or dictionary words): the title and its index letter. A tap opens the theme's
 * verses (TemasInsideActivity, extras "palavra" and "verses", references book_chapter_verse joined by "@").
 */
public class NotesAdapter2 extends RecyclerView.Adapter<NotesAdapter2.NoteViewHolder> {

    public static class NoteViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleView;
        protected TextView notaView;
        protected CardView cardView;

        public NoteViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.title);
            notaView = v.findViewById(R.id.nota);
            cardView = v.findViewById(R.id.card_view);
        }
    }

    private List<ReadingNote> items;
    private final Context context;

    public NotesAdapter2(List<ReadingNote> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_temas_item, parent, false);
        return new NoteViewHolder(v);
    }

    @Override
    public void onBindViewHolder(NoteViewHolder holder, int position) {
        final ReadingNote item = items.get(position);
        holder.titleView.setText(item.title);
        holder.notaView.setText(item.nota);
        holder.cardView.setOnClickListener(v -> {
            // By name, as ThemeHelper.openUrl does: the themes screen comes into the build with the main screens.
            Intent intent = new Intent().setClassName(context, "com.pelnevio.bibleoffline_pt_ra.bibleoffline.temas.TemasInsideActivity");
            intent.putExtra("palavra", item.title);
            // A theme carries its references; a dictionary entry (livro set) its book, chapter and verse.
            intent.putExtra("verses", item.livro == null ? item.verses : item.livro + "_" + item.cap + "_" + item.ver);
            // The adapter may hold the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        });
    }

    /** Shows a copy of the given list. */
    public void setItems(List<ReadingNote> newItems) {
        items = new ArrayList<>(newItems);
        notifyDataSetChanged();
    }

    public void updateList(List<ReadingNote> newItems) {
        setItems(newItems);
    }
}
