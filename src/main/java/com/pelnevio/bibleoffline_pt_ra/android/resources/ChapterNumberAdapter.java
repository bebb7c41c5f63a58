/*
 * Shows chapter numbers from 1 to rows as tappable items and forwards each tap to
 * ChapterClickListener with the zero-based position. The constructor builds the labels and reads
 * the current chapter and the per-chapter read flags from the Options preferences once. Binding
 * only consults these snapshots, so later preference changes are not picked up by an existing
 * adapter. When showRead is true, binding marks the current chapter in bold and shows a read mark
 * on chapters flagged as read.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;

import java.util.ArrayList;
import java.util.List;

public class ChapterNumberAdapter extends RecyclerView.Adapter<ChapterNumberAdapter.ChapterViewHolder>{

    private List<String> numbers;
    private List<Boolean> readFlags;
    /**
     * Read once from key "cap", defaulting to 1, and compared with position + 1, so chapter 3 is
     * bolded at position 2.
     */
    private Integer currentChapter;
    /**
     * Style code that picks colours: 1 or 15 give white text and the black read mark; every other
     * value gives biblia_texto text and the normal read mark.
     */
    private Integer chapterStyle;
    private SharedPreferences prefs;
    private Boolean showRead;
    private ChapterClickListener mClickListener;
    /**
     * Caches the label and both read-mark images of one inflated item, so binding does not repeat
     * findViewById.
     */
    public static class ChapterViewHolder extends RecyclerView.ViewHolder  {
        protected TextView text;
        protected ImageView readMark;
        protected ImageView readMarkBlack;
        public ChapterViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(com.inmobi.ads.R.id.text);
            readMark = (ImageView) itemView.findViewById(com.google.ads.mediation.inmobi.R.id.image);
            readMarkBlack = (ImageView) itemView.findViewById(R.id.imageblack);
        }
    }

    /**
     * rows is the chapter count, and labels are one-based strings, so rows 3 gives "1", "2", "3".
     * bookId forms the preference key read_<bookId>_<chapter>, so book B and chapter 2 read key
     * read_B_2.
     */
    public ChapterNumberAdapter(int rows, Integer chapterStyle, Boolean showRead, Context context, String bookId, ChapterClickListener listener) {
        this.chapterStyle = chapterStyle;
        this.numbers = new ArrayList<>(rows);
        this.readFlags = new ArrayList<>(rows);
        this.showRead = showRead;
        prefs = context.getSharedPreferences("Options", Context.MODE_PRIVATE);
        currentChapter = prefs.getInt("cap", 1);
        for (int i = 0; i < rows; i++) {
            this.numbers.add(String.valueOf(i + 1));
            // readFlags is filled only when showRead is true and stays empty otherwise.
            // onBindViewHolder reads it only under the same condition, which keeps the index
            // access in range.
            if (this.showRead) {
                if (prefs.getBoolean("read_" + bookId + "_" + (i+1), false)) {
                    readFlags.add(true);
                } else {
                    readFlags.add(false);
                }
            }
        }
        this.mClickListener = listener;
    }

    private void handleClick(int position, View view) {

        mClickListener.onItemClick(view, position);

    }

    @Override
    public void onBindViewHolder(ChapterViewHolder viewHolder, final int position) {
        String item = numbers.get(position);
        viewHolder.text.setText(item);
        if (chapterStyle==1||chapterStyle==15)
        {
            viewHolder.text.setTextColor(androidx.core.content.ContextCompat.getColor(viewHolder.text.getContext(),R.color.white));
        }
        else if (chapterStyle==0)
        {
            viewHolder.text.setTextColor(androidx.core.content.ContextCompat.getColor(viewHolder.text.getContext(),R.color.biblia_texto));
        }
        else
        {
            viewHolder.text.setTextColor(androidx.core.content.ContextCompat.getColor(viewHolder.text.getContext(),R.color.biblia_texto));
        }

        // Bolding and read marks are applied only when showRead is true; otherwise the label keeps
        // the typeface the layout gives it.
        if (showRead) {
            if (currentChapter == (position+1)) {
                viewHolder.text.setTypeface(viewHolder.text.getTypeface(), Typeface.BOLD);
            } else {
                // Creating a NORMAL typeface undoes BOLD on a recycled holder that previously
                // showed the current chapter.
                viewHolder.text.setTypeface(Typeface.create(viewHolder.text.getTypeface(), Typeface.NORMAL));
            }
            if (readFlags.get(position)) {
                if (chapterStyle==1||chapterStyle==15)
                {
                    viewHolder.readMarkBlack.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewHolder.readMark.setVisibility(View.VISIBLE);
                }
            } else {
                // Both marks are hidden because a recycled holder may carry either one from an
                // earlier position.
                viewHolder.readMark.setVisibility(View.GONE);
                viewHolder.readMarkBlack.setVisibility(View.GONE);
            }
        }
        // The listener receives the position captured at bind time.
        viewHolder.text.setOnClickListener(v -> handleClick(position,v));
    }

    @Override
    public int getItemCount() {
        return numbers.size();
    }



    @Override
    public ChapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item, parent, false);

        return new ChapterViewHolder(v);
    }

    public interface ChapterClickListener {
        void onItemClick(View view, int position);
    }

  }
