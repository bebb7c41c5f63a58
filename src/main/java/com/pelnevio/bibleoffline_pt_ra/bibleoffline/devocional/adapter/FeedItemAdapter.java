/*
 * Binds campaign FeedItems to the shared card layout and routes each tap by the item's type to one
 * of three screens. Each bind sets the caption, the comment and a remote image loaded by Picasso,
 * plus a fresh click listener that starts the chosen activity from the adapter's context.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.meusplanos.CompartilharMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.meusplanos.MemorizarMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.meusplanos.MeusPlanosNewsActivity;
import com.squareup.picasso.Picasso;

import app.model.FeedItem;

import java.util.List;

/**
 * Campaign cards (caption, comment, image): "compartilhar" opens the daily share image,
 * "memorizar" the verse to memorize, "conhecer" the campaign's intro pages.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.FeedViewHolder> {

    public static class FeedViewHolder extends RecyclerView.ViewHolder {
        final TextView caption;
        final TextView comment;
        final ImageView image;
        final CardView card;

        FeedViewHolder(View v) {
            super(v);
            caption = v.findViewById(R.id.caption);
            comment = v.findViewById(R.id.comment);
            image = v.findViewById(R.id.imagem);
            card = v.findViewById(R.id.card_view);
        }
    }

    private final List<FeedItem> items;
    private final Context context;

    /**
     * The context starts the target screens with no new-task flag added, so an Activity is
     * expected here.
     */
    public FeedItemAdapter(List<FeedItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FeedViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_feed_item, parent, false));
    }

    @Override
    public void onBindViewHolder(FeedViewHolder holder, int position) {
        final FeedItem item = items.get(position);
        holder.caption.setText(item.getCaption());
        holder.comment.setText(item.getComment());
        // Unlike the devotional cards, no extension is appended, so the image field must hold the
        // whole file name, e.g. "plano.png" loads /res/drawable/meusplanos/plano.png under the
        // base address.
        Picasso.get().load(ThemeHelper.baseUrl() + "/res/drawable/meusplanos/" + item.getImagem()).into(holder.image);
        // Set on every bind because holders are recycled; the lambda captures this bind's item.
        holder.card.setOnClickListener(v -> {
            Class<?> target;
            if ("compartilhar".equals(item.getTipo())) {
                target = CompartilharMainActivity.class;
            } else if ("memorizar".equals(item.getTipo())) {
                target = MemorizarMainActivity.class;
            } else {
                target = MeusPlanosNewsActivity.class;
            }
            context.startActivity(new Intent(context, target));
        });
    }
}
