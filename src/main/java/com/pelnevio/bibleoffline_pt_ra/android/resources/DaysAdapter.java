/*
 * Binds a list of CardItem entries to rows that show a title and a checkbox, and turns taps on a
 * row into screen launches. Ticking a checkbox writes a boolean under the item's extra value in
 * the "Options" shared preferences and copies the same state into item.enabled. Taps and long taps
 * go from DayViewHolder to the ItemClickListener that onBindViewHolder installs on every bind.
 * That listener uses the item's category and position, plus the row index, to open either
 * DevPlanoTextoActivity or NewPlanoTexto, and passes those values as intent extras.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.DevPlanoTextoActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.NewPlanoTexto;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation;

import java.util.List;

public class DaysAdapter extends RecyclerView.Adapter<DaysAdapter.DayViewHolder> {
    /**
     * Opened once in the constructor on the "Options" file; every checkbox listener shares this
     * editor and commits each change at once.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Rows in display order. The constructor rejects null, and checkbox clicks change entries in
     * place.
     */
    public List<CardItem> items;

    /**
     * Holds one row's views and forwards a click on the whole row view, short or long, to the
     * listener set by setItemClickListener.
     */
    public static final class DayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        /**
         * onBindViewHolder sets this on every bind; each later bind of the same holder replaces
         * the earlier listener.
         */
        private ItemClickListener clickListener;
        public CheckBox checkBox;
        public TextView bookTitle;

        public interface ItemClickListener {
            void onItemClick(View v, int pos, boolean isLongClick);
        }

        public DayViewHolder(View v) {
            super(v);
            checkBox = (CheckBox) v.findViewById(R.id.checkBox);
            bookTitle = (TextView) v.findViewById(R.id.textViewBook);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        public void setItemClickListener(ItemClickListener ic) {
            this.clickListener = ic;
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, not at bind time, and the listener uses it to
            // pick the screen.
            clickListener.onItemClick(v, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onItemClick(v, getPosition(), true);
            // Returning true consumes the long press, so the row does not also report a short
            // click.
            return true;
        }
    }

    public Context context;
    /**
     * Maps a row position to an activated flag. onBindViewHolder reads it with a default of false,
     * so when the array is empty every row is shown not activated.
     */
    public SparseBooleanArray checkedStates;

    /**
     * Throws IllegalArgumentException on a null list, so getItemCount never calls size() on null.
     */
    public DaysAdapter(List<CardItem> modelData, Context context, DayItemMarker marker) {
        if (null == modelData) {
            throw new IllegalArgumentException("modelData must not be null");
        }

        this.items = modelData;
        this.context = context;
        this.checkedStates = new SparseBooleanArray();
        BackupManager backupManager = new BackupManager(this.context);
        // Mode 0 is Context.MODE_PRIVATE. This same "Options" file holds the per-item checkbox
        // keys.
        prefs = this.context.getSharedPreferences("Options", 0);
        prefsEditor = prefs.edit();

    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {

        // Both listeners below capture this item, so each acts on the item bound most recently to
        // the holder. The position they receive is the one at click time.
        final CardItem item = items.get(position);
        holder.bookTitle.setText(String.valueOf(item.title));
        holder.checkBox.setChecked(item.enabled);
        // The tag carries item.extra, so the checkbox listener can take its preference key from
        // the view; toString() is called on it, which needs extra to be non-null.
        holder.checkBox.setTag(item.extra);
        holder.itemView.setActivated(checkedStates.get(position, false));

        // A new listener replaces the old one on each bind, so a recycled holder writes only to
        // the key of the item it now shows.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.checkBox.isChecked()) {
                    prefsEditor.putBoolean(holder.checkBox.getTag().toString(), true);
                } else {
                    prefsEditor.putBoolean(holder.checkBox.getTag().toString(), false);
                }
                // commit() writes synchronously, and only then is item.enabled updated, so the
                // stored value and the in-memory flag agree by the time the click returns.
                prefsEditor.commit();
                item.enabled = holder.checkBox.isChecked();

            }
        });

        holder.setItemClickListener(new DayViewHolder.ItemClickListener() {
                                        @Override
                                        public void onItemClick(View v, int pos, boolean l) {

                                            // The branches are tried in order. First,
                                            // ThemeHelper.isDevotionalPlan for any position. Next,
                                            // ThemeHelper.hasDevotionalOnFirstDay at item.position
                                            // 0. Then ThemeHelper.hasWeeklyDevotional at selected
                                            // positions. Any other case takes the plain launch at
                                            // the end.
                                            if (ThemeHelper.isDevotionalPlan(item.category)) {
                                                // Row 0 opens DevPlanoTextoActivity with TAB_VER 0.
                                                // Any other row opens NewPlanoTexto with pos - 1, so
                                                // row 3 is sent as TAB_VER 2 and the text rows count
                                                // from zero after the first row.
                                                if (pos == 0) {
                                                    Intent i = new Intent(context, DevPlanoTextoActivity.class);
                                                    i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, item.category);
                                                    i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, item.position);
                                                    i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, pos);
                                                    i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_COUNT, item.count);
                                                    // Each launch in this listener sets
                                                    // FLAG_ACTIVITY_NO_ANIMATION, so the new screen
                                                    // appears without a transition.
                                                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                    context.startActivity(i);
                                                } else {
                                                    Intent i = new Intent(context, NewPlanoTexto.class);
                                                    i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, item.category);
                                                    i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, item.position);
                                                    i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, pos - 1);
                                                    i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_COUNT, item.count);
                                                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                    context.startActivity(i);
                                                }

                                            } else if (ThemeHelper.hasDevotionalOnFirstDay(item.category) && (item.position == 0)) {

                                                // Same split as the branch above, used only at
                                                // item.position 0. Other positions of such a
                                                // category fall through to the weekly check and then
                                                // to the plain launch.
                                                if (pos == 0) {
                                                    Intent i = new Intent(context, DevPlanoTextoActivity.class);
                                                    i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, item.category);
                                                    i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, item.position);
                                                    i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, pos);
                                                    i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_COUNT, item.count);
                                                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                    context.startActivity(i);
                                                } else {
                                                    Intent i = new Intent(context, NewPlanoTexto.class);
                                                    i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, item.category);
                                                    i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, item.position);
                                                    i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, pos - 1);
                                                    i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_COUNT, item.count);
                                                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                    context.startActivity(i);
                                                }

                                            } else {
                                                // Matches the 13 positions that are multiples of 7
                                                // from 0 to 84. For example, position 14 with row 0
                                                // opens DevPlanoTextoActivity, while position 15, or
                                                // 91, takes the plain launch below.
                                                if (ThemeHelper.hasWeeklyDevotional(item.category) && (item.position == 0 || item.position == 7 || item.position == 14 || item.position == 21 || item.position == 28 || item.position == 35 || item.position == 42 || item.position == 49 || item.position == 56 || item.position == 63 || item.position == 70 || item.position == 77 || item.position == 84)) {
                                                    if (pos == 0) {
                                                        Intent i = new Intent(context, DevPlanoTextoActivity.class);
                                                        i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, item.category);
                                                        i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, item.position);
                                                        i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, pos);
                                                        i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_COUNT, item.count);
                                                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                        context.startActivity(i);
                                                    } else {
                                                        Intent i = new Intent(context, NewPlanoTexto.class);
                                                        i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, item.category);
                                                        i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, item.position);
                                                        i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, pos - 1);
                                                        i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_COUNT, item.count);
                                                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                        context.startActivity(i);
                                                    }

                                                } else {
                                                    // No row is set aside here, so pos passes through
                                                    // unchanged: row 0 is sent as TAB_VER 0 and row 3 as
                                                    // TAB_VER 3.
                                                    Intent i = new Intent(context, NewPlanoTexto.class);
                                                    i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, item.category);
                                                    i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, item.position);
                                                    i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, pos);
                                                    i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_COUNT, item.count);
                                                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                    context.startActivity(i);
                                                }
                                            }
                                        }
                                    }
        );

    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        // Passing attachToRoot false lets RecyclerView add the row itself, while the parent still
        // supplies its layout params.
        View itemView = layoutInflater.inflate(R.layout.fragment_dias, viewGroup, false);
        return new DayViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface DayItemMarker {
    }
}
