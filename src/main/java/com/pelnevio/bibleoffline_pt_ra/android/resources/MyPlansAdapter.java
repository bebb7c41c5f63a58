/*
 * Binds each started PlanItem, from a list held as given, to a plan_item_my row, writing its
 * progress value both as text with a percent sign and as the bar's progress. Taps reuse
 * PlanItemAdapter.openPlan, so both plan lists open a plan the same way.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;

import java.util.List;

/**
 * The user's started plans: icon, title and the share of days read ("42%" and a bar). A tap opens
 * the plan's overview.
 */
public class MyPlansAdapter extends RecyclerView.Adapter<MyPlansAdapter.MyPlanViewHolder> {
    private final List<PlanItem> items;
    private final Context context;

    public MyPlansAdapter(List<PlanItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    static final class MyPlanViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView percent;
        final ProgressBar progress;

        MyPlanViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.plan_icon);
            title = v.findViewById(R.id.string_titulo);
            percent = v.findViewById(R.id.plan_percent);
            progress = v.findViewById(R.id.plan_progress);
        }
    }

    @Override
    public MyPlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyPlanViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.plan_item_my, parent, false));
    }

    @Override
    public void onBindViewHolder(MyPlanViewHolder holder, int position) {
        final PlanItem item = items.get(position);
        holder.icon.setImageDrawable(item.icon);
        holder.title.setText(item.title);
        // A progress of 42 shows "42%". The bar clamps values outside its range, but the text
        // shows the raw number.
        holder.percent.setText(item.progress + "%");
        holder.progress.setProgress(item.progress);
        // The lambda captures this bind's item and each bind replaces the listener, so a recycled
        // row opens the plan it now shows.
        holder.itemView.setOnClickListener(v -> PlanItemAdapter.openPlan(context, item));
    }

    @Override
    public long getItemId(int position) {
        // The plan's position field serves as the row id; RecyclerView relies on ids only when
        // stable ids are enabled.
        return items.get(position).position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
