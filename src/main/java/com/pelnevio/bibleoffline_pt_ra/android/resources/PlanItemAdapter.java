/*
 * Binds each PlanItem from a list held as given to a plan_item_card, setting the text, icon and
 * gradient directly and loading the header image from the server with Picasso. The static openPlan
 * builds the overview intent and is shared with MyPlansAdapter, so both lists pass the same four
 * extras.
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
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Plan cards of the plans screen (featured, selected category, all plans): header image from the
 * server, gradient, icon, title and description. A tap opens the plan's overview.
 */
public class PlanItemAdapter extends RecyclerView.Adapter<PlanItemAdapter.PlanViewHolder> {
    private final List<PlanItem> items;
    private final Context context;

    public PlanItemAdapter(List<PlanItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    static final class PlanViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ImageView gradient;
        final ImageView icon;
        final TextView title;
        final TextView description;

        PlanViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.cafoto);
            gradient = v.findViewById(R.id.plan_gradient);
            icon = v.findViewById(R.id.plan_icon);
            title = v.findViewById(R.id.string_titulo);
            description = v.findViewById(R.id.string_descricao);
        }
    }

    @Override
    public PlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PlanViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.plan_item_card, parent, false));
    }

    @Override
    public void onBindViewHolder(PlanViewHolder holder, int position) {
        final PlanItem item = items.get(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.icon.setImageDrawable(item.icon);
        holder.gradient.setImageDrawable(item.gradient);
        // The URL is the base address, then "/drawable/", the item's backgroundImage and ".jpg",
        // so backgroundImage "abc" loads base + "/drawable/abc.jpg". The grey gradient shows while
        // loading and stays if the load fails, and a new into call on a recycled view replaces
        // that view's earlier request.
        Picasso.get().load(ThemeHelper.baseUrl() + "/drawable/" + item.backgroundImage + ".jpg")
                .placeholder(R.drawable.degrade_bgrey).error(R.drawable.degrade_bgrey).into(holder.image);
        // The lambda captures this bind's item, so a recycled card opens the plan it now shows.
        holder.itemView.setOnClickListener(v -> openPlan(context, item));
    }

    /** Opens a plan's overview with its code, title, description and header image. */
    static void openPlan(Context context, PlanItem item) {
        // No FLAG_ACTIVITY_NEW_TASK is added, so context must be one that can start activities by
        // itself, such as an Activity.
        Intent intent = new Intent(context, ReflexaoTextoActivityAnimation.class);
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, item.code);
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO, item.title);
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_DESCRICAO, item.description);
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_IMAGE, item.backgroundImage);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
