package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;

import java.util.List;

import app.model.VerseData;

/**
 * The rows of a chapter in the plan reader: one per verse (section title, number and text in the
 * verse's marker colours, a bar beside the verses of the plan's range), then the "chapter read" row, the
 * NVT print link, the ad row and the copyright texts. Taps, long taps and touches go to the
 * ItemClickListener with the row's position.
 */
public class VerseCardAdapter extends RecyclerView.Adapter<VerseCardAdapter.VerseViewHolder> {
    private final List<VerseData> items;
    private final Context context;
    private ItemClickListener clickListener;

    public interface ItemClickListener {
        void onItemClick(int position, View v);

        void onItemLongClick(int position, View v);

        void onItemTouch(int position, View v, android.view.MotionEvent event);
    }

    public VerseCardAdapter(List<VerseData> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setClickListener(ItemClickListener listener) {
        this.clickListener = listener;
    }

    static final class VerseViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView text;
        final CheckBox read;
        final View bar;
        final ColorStateList textColors;

        VerseViewHolder(View v) {
            super(v);
            bar = v.findViewById(R.id.verse_bar);
            title = v.findViewById(R.id.verse_title);
            text = v.findViewById(R.id.verse_text);
            read = v.findViewById(R.id.verse_read);
            textColors = text.getTextColors();
        }
    }

    @Override
    public VerseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VerseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.verse_card_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final VerseViewHolder holder, int position) {
        final VerseData item = items.get(position);
        boolean isVerse = !isTrue(item.read) && !isTrue(item.nvt) && !isTrue(item.publicidade)
                && !isTrue(item.copyright) && !isTrue(item.audiocopy);
        // The bar beside a verse marks the plan's range: audiobar is its visibility (VISIBLE inside
        // the range, INVISIBLE outside).
        holder.bar.setVisibility(isVerse ? item.audiobar : View.INVISIBLE);
        holder.title.setVisibility(View.GONE);
        holder.read.setVisibility(View.GONE);
        holder.text.setVisibility(View.VISIBLE);
        holder.text.setTextColor(holder.textColors);
        holder.itemView.setBackgroundColor(0);
        holder.itemView.setOnClickListener(null);
        holder.itemView.setOnLongClickListener(null);
        holder.itemView.setOnTouchListener(null);

        if (isVerse) {
            if (!TextUtils.isEmpty(item.titulo)) {
                holder.title.setText(Html.fromHtml(item.titulo));
                holder.title.setVisibility(View.VISIBLE);
            }
            // The note text (notiHTML) already starts with the verse number; the plain text does not.
            CharSequence body = item.notiHTML != null ? item.notiHTML
                    : TextUtils.concat(item.versiculo + " ", item.textoHTML == null ? "" : item.textoHTML);
            holder.text.setText(body);
            if (item.fonte != null) holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.fonte);
            if (item.tyfontes != null) holder.text.setTypeface(item.tyfontes);
            if (item.getBookmarkBack != 0) holder.itemView.setBackgroundColor(item.getBookmarkBack);
            if (item.getTextColor != 0) holder.text.setTextColor(item.getTextColor);
            holder.title.setTextColor(holder.text.getTextColors()); // the heading reads as its verse does
            holder.itemView.setOnClickListener(v -> {
                if (clickListener != null) clickListener.onItemClick(holder.getAdapterPosition(), v);
            });
            holder.itemView.setOnLongClickListener(v -> {
                if (clickListener != null) clickListener.onItemLongClick(holder.getAdapterPosition(), v);
                return true;
            });
            holder.itemView.setOnTouchListener((v, event) -> {
                if (clickListener != null) clickListener.onItemTouch(holder.getAdapterPosition(), v, event);
                return false;
            });
        } else if (isTrue(item.read)) {
            // "Chapter read": the box is stored under readkey ("read_<book>_<chapter>"), and the
            // book's count of chapters read under "readtotal_<book>".
            holder.text.setVisibility(View.GONE);
            holder.read.setVisibility(View.VISIBLE);
            holder.read.setOnCheckedChangeListener(null);
            holder.read.setChecked(isTrue(item.readchapter));
            holder.read.setOnCheckedChangeListener((button, checked) -> {
                item.readchapter = checked;
                SharedPreferences prefs = context.getSharedPreferences("Options", Context.MODE_PRIVATE);
                prefs.edit().putBoolean(item.readkey, checked).apply();
                ThemeHelper.storeReadTotal(prefs, item.livro);
            });
        } else if (isTrue(item.nvt)) {
            holder.text.setText(item.textoHTML);
            holder.itemView.setOnClickListener(v ->
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.readkey))));
        } else if (isTrue(item.publicidade)) {
            holder.text.setVisibility(View.GONE);
        } else {
            holder.text.setText(item.textoHTML);
        }
    }

    private static boolean isTrue(Boolean b) {
        return b != null && b;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
