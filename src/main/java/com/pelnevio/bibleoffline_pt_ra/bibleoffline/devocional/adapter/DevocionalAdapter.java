/*
 * Binds devotional FeedItems to cards and routes taps: each bind fills the title, subtitle and
 * remote image and sets a click listener that calls open for that item. open picks the target from
 * the item's type, going through FirebaseUI email sign-in when the talmidim devotional is chosen
 * without a signed-in user; the sign-in result returns to the hosting activity under
 * SIGN_IN_REQUEST.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.talmidim.TalmidimActivityAnimation;
import com.squareup.picasso.Picasso;

import app.model.FeedItem;

import java.util.Collections;
import java.util.List;

/**
 * Devotional cards. DevocionaisActivity fills FeedItem as (playlist id, title, code, subtitle,
 * code). "talmidim" opens the 365-day devotional, after sign-in (request 201, which the activity
 * handles); any other opens its video playlist.
 */
public class DevocionalAdapter extends RecyclerView.Adapter<DevocionalAdapter.DevocionalViewHolder> {
    /**
     * Public so the hosting activity can match this code in its onActivityResult.
     */
    public static final int SIGN_IN_REQUEST = 201;

    public static class DevocionalViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final ImageView image;
        final CardView card;

        DevocionalViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.caption);
            subtitle = v.findViewById(R.id.comment);
            image = v.findViewById(R.id.imagem);
            card = v.findViewById(R.id.card_view);
        }
    }

    private final List<FeedItem> items;
    private final Context context;

    public DevocionalAdapter(List<FeedItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public DevocionalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DevocionalViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_feed_item, parent, false));
    }

    @Override
    public void onBindViewHolder(DevocionalViewHolder holder, int position) {
        final FeedItem item = items.get(position);
        // The title comes from the comment field and the subtitle from the link field, following
        // how the list is filled.
        holder.title.setText(item.getComment());
        holder.subtitle.setText(item.getLink());
        // The image field is a code to which ".jpg" is appended, e.g. "abc" loads
        // /res/drawable/devocionais/abc.jpg under the base address.
        Picasso.get().load(ThemeHelper.baseUrl() + "/res/drawable/devocionais/" + item.getImagem() + ".jpg").into(holder.image);
        // Holders are recycled, so each bind replaces the listener left by the previous item.
        holder.card.setOnClickListener(v -> open(item));
    }

    private void open(FeedItem item) {
        if ("talmidim".equals(item.getTipo())) {
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                context.startActivity(new Intent(context, TalmidimActivityAnimation.class));
            } else if (context instanceof Activity) {
                Intent signIn = AuthUI.getInstance().createSignInIntentBuilder()
                        .setAvailableProviders(Collections.singletonList(new AuthUI.IdpConfig.EmailBuilder().build()))
                        .build();
                ((Activity) context).startActivityForResult(signIn, SIGN_IN_REQUEST);
            }
        } else {
            // Any other type, including a missing one, opens the caption as a YouTube playlist id
            // in whatever app handles the link.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.youtube.com/playlist?list=" + item.getCaption())));
        }
    }
}
