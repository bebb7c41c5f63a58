/*
 * Binds apostolic PlanItems to plan_item_card cards as PlanItemAdapter does, but uses the
 * plan_percent view only as a started mark and opens PlanosApoActivityAnimation on a tap. The
 * shown list starts as the one passed in. Each setFilter call replaces it with a copy and then
 * redraws every row.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.planos.PlanosApoActivityAnimation;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The apostolic plans as cards (image, gradient, icon, title, description; a started plan shows
 * its mark). setFilter swaps the shown list. A tap opens the plan's overview.
 */
public class PlanoAdapter extends RecyclerView.Adapter<PlanoAdapter.PlanoViewHolder> {
    private List<PlanItem> items;
    private final Context context;

    /**
     * The first list is held as given; only setFilter makes a copy.
     */
    public PlanoAdapter(List<PlanItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setFilter(List<PlanItem> filtered) {
        // Because of the copy, later edits to the caller's filtered list do not change what is
        // shown until setFilter is called again.
        items = new ArrayList<>(filtered);
        notifyDataSetChanged();
    }

    static final class PlanoViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ImageView gradient;
        final ImageView icon;
        final TextView title;
        final TextView description;
        final TextView percent;

        PlanoViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.cafoto);
            gradient = v.findViewById(R.id.plan_gradient);
            icon = v.findViewById(R.id.plan_icon);
            title = v.findViewById(R.id.string_titulo);
            description = v.findViewById(R.id.string_descricao);
            percent = v.findViewById(R.id.plan_percent);
        }
    }

    @Override
    public PlanoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PlanoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.plan_item_card, parent, false));
    }

    @Override
    public void onBindViewHolder(PlanoViewHolder holder, int position) {
        final PlanItem item = items.get(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.icon.setImageDrawable(item.icon);
        holder.gradient.setImageDrawable(item.gradient);
        // GONE rather than INVISIBLE, so the card of a plan not yet started leaves no empty space.
        // The mark is set on every bind, so a recycled card never keeps another plan's mark.
        holder.percent.setVisibility(item.getSelected() ? View.VISIBLE : View.GONE);
        // The URL has the same shape as in PlanItemAdapter, with getBackground returning the
        // backgroundImage field; the grey gradient covers both loading and failure.
        Picasso.get().load(ThemeHelper.baseUrl() + "/drawable/" + item.getBackground() + ".jpg")
                .placeholder(R.drawable.degrade_bgrey).error(R.drawable.degrade_bgrey).into(holder.image);
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, PlanosApoActivityAnimation.class);
            // The extra keys come from ReflexaoTextoActivityAnimation; unlike openPlan, no
            // description is sent.
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, item.code);
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO, item.title);
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_IMAGE, item.getBackground());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
