/*
 * Adapter that lists reading notes by title and note text; a tap starts a screen with the note's
 * verses as an extra. The public constructor fixes IntroCapituloAPOActivity and the key "livro",
 * while subclasses pass another screen and key. updateItems swaps in a copy of a new list and
 * redraws every row.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.capitulo.IntroCapituloAPOActivity;

import java.util.ArrayList;
import java.util.List;

import app.model.ReadingNote;

/** Books (name and abbreviation); a tap opens the book's introduction, by its code in verses. */
public class BooksAdapter extends RecyclerView.Adapter<BooksAdapter.BookViewHolder> {

    static class BookViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView notaView;

        BookViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.title);
            notaView = v.findViewById(R.id.nota);
        }
    }

    private List<ReadingNote> items;
    private final Context context;
    private final Class<?> screen;
    private final String extra;

    public BooksAdapter(List<ReadingNote> items, Context context) {
        this(items, context, IntroCapituloAPOActivity.class, "livro");
    }

    /** A list of the same rows whose tap opens {@code screen} with the row's verses under {@code extra}. */
    protected BooksAdapter(List<ReadingNote> items, Context context, Class<?> screen, String extra) {
        this.items = items;
        this.context = context;
        this.screen = screen;
        this.extra = extra;
    }

    public void updateItems(List<ReadingNote> items) {
        // Copied so later changes to the caller's list do not alter rows without a notify; the
        // constructor keeps the given list itself.
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BookViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cardestudoslayout, parent, false));
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {
        final ReadingNote item = items.get(position);
        holder.titleView.setText(item.title);
        holder.notaView.setText(item.nota);
        // The listener captures this row's item, so a recycled holder gets a fresh listener with
        // its new item.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, screen);
            intent.putExtra(extra, item.verses);
            // NEW_TASK is required when the context is not an activity, such as an application
            // context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // Counts the current list, so it follows the latest updateItems.
        return items.size();
    }
}
