/*
 * Lists reading progress per book in a RecyclerView and lets the user reset or complete a book's
 * progress from a dialog. Each CardItem supplies the row's title, percentage and completion text.
 * Its status value is the key that ties the row to chapter flags stored in the "Options"
 * preferences. On a tap the adapter first calls its ItemClickListener. Then, for items with a
 * non-null status, it shows a dialog whose buttons rewrite the book's chapter flags and read
 * total, request a backup, and restart ProgressActivity so the list is rebuilt from the stored
 * values.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.progress.ProgressActivity;

import java.util.List;

/**
 * Adapter that lists the reading progress of each book.
 */
public class ProgressAdapter extends RecyclerView.Adapter<ProgressAdapter.ProgressViewHolder> {

    /**
     * Rows in display order; binding reads by index, so the fixed grey positions 0, 6 and 11
     * depend on this order.
     */
    public List<CardItem> books;
    ItemClickListener clickListener;
    /**
     * These three fields are created again each time a dialog button is pressed and are shared by
     * all rows, so they hold only the objects from the latest press.
     */
    BackupManager backupManager;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * Maps a position to its activated flag and is read on every bind; a position that was never
     * put in it counts as not activated. It is public, so callers change it directly and must
     * rebind the row for the change to show.
     */
    public SparseBooleanArray activatedItems;

    /**
     * A null list is rejected at once so the count and binding can index it without checks;
     * clickListener is not checked but is called on every tap without a guard, so it must be
     * non-null.
     */
    public ProgressAdapter(List<CardItem> modelData, ItemClickListener clickListener) {
        if (modelData == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }
        this.clickListener = clickListener;
        this.books = modelData;
        activatedItems = new SparseBooleanArray();
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @Override
    public void onBindViewHolder(final ProgressViewHolder holder, final int i) {
        // The listener and the dialog buttons below capture book, so a later tap acts on the item
        // bound here, even though the position they pass comes from the holder at tap time.
        final CardItem book = books.get(i);
        holder.nameText.setText(String.valueOf(book.title));
        holder.percentText.setText(book.description);
        holder.completedText.setText(book.category);
        // Rows 0, 6 and 11 get a grey background and white text. Other rows get back the colors
        // their holder had when it was created.
        if (i == 0 || i == 6 || i == 11) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.light_grey_500));
            holder.nameText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
            holder.percentText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
            holder.completedText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
        } else {
            holder.restoreDefaultColors();
        }
        // Set on every bind, so a recycled holder does not keep the activated state of the row it
        // showed before.
        holder.itemView.setActivated(activatedItems.get(i, false));
        holder.setListener(new ProgressViewHolder.ItemActionListener() {
            @Override
            public void onItemAction(View itemView, final int position, boolean longClick) {
                clickListener.onItemClick(itemView, position);
                // Only items with a status open the dialog; for the others the click listener is
                // the whole response.
                if (book.status != null) {
                    // reset alert
                    AlertDialog.Builder adb = new AlertDialog.Builder(holder.nameText.getContext());
                    adb.setTitle(holder.nameText.getContext().getString(R.string.menu_progress));
                    adb.setMessage(holder.nameText.getContext().getString(R.string.progress_action_reset_dialog, book.title));
                    adb.setPositiveButton(holder.nameText.getContext().getString(R.string.progress_action_reset_dialog_reset), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (book.status != null) {
                                backupManager = new BackupManager(holder.nameText.getContext());
                                preferences = holder.nameText.getContext().getSharedPreferences("Options", Context.MODE_PRIVATE);
                                editor = preferences.edit();
                                // Resetting example: if chapterCount returns 3 for the status,
                                // this writes read_<status>_1 to _3 as false, and then
                                // readtotal_<status> is set to 0; a count of zero or less writes
                                // no chapter keys.
                                for (int i2 = 1; i2 <= ThemeHelper.chapterCount(book.status); i2++) {
                                    editor.putBoolean("read_" + book.status + "_" + i2, false);
                                }
                                editor.putInt("readtotal_" + book.status, 0);
                                // commit writes the values before the activity restarts, so the
                                // new screen reads the updated flags; dataChanged then asks the
                                // system backup service to schedule a backup.
                                editor.commit();
                                backupManager.dataChanged();
                                // dismiss de dialog
                                dialog.dismiss();
                                // Starting ProgressActivity and finishing the current one rebuilds
                                // the list from the stored values; any exception here, such as the
                                // context not being an Activity, is swallowed after the dialog has
                                // already been dismissed.
                                try {
                                    // reload Activity
                                    final Intent i = new Intent(holder.nameText.getContext(), ProgressActivity.class);
                                    holder.nameText.getContext().startActivity(i);
                                    ((Activity) holder.nameText.getContext()).finish();
                                } catch (Exception e) {
                                }

                            } else {
                                // dismiss de dialog
                                dialog.dismiss();
                            }
                        }
                    });
                    // The second button marks the book complete: it writes the same keys as the
                    // reset, with every chapter flag set to true.
                    adb.setNegativeButton(holder.nameText.getContext().getString(R.string.progress_action_reset_dialog_completar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (book.status != null) {
                                backupManager = new BackupManager(holder.nameText.getContext());
                                preferences = holder.nameText.getContext().getSharedPreferences("Options", Context.MODE_PRIVATE);
                                editor = preferences.edit();
                                // totalRead counts the loop passes, so it ends equal to
                                // chapterCount(status): 3 chapters store a total of 3, and a count
                                // of zero or less stores 0.
                                int totalRead = 0;
                                for (int i2 = 1; i2 <= ThemeHelper.chapterCount(book.status); i2++) {
                                    editor.putBoolean("read_" + book.status + "_" + i2, true);
                                    totalRead += 1;
                                }
                                editor.putInt("readtotal_" + book.status, totalRead);
                                editor.commit();
                                backupManager.dataChanged();
                                // dismiss de dialog
                                dialog.dismiss();
                                try {
                                    // reload Activity
                                    final Intent i = new Intent(holder.nameText.getContext(), ProgressActivity.class);
                                    holder.nameText.getContext().startActivity(i);
                                    ((Activity) holder.nameText.getContext()).finish();
                                } catch (Exception e) {
                                }
                            } else {
                                // dismiss de dialog
                                dialog.dismiss();
                            }
                        }
                    });
                    adb.show();
                }
            }
        });
    }

    @Override
    public ProgressViewHolder onCreateViewHolder(ViewGroup viewGroup, final int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.item_progress, viewGroup, false);
        return new ProgressViewHolder(view);
    }

    /**
     * Reads the theme mode once at creation and colors its texts from it. It then saves the colors
     * and background it ends up with, so restoreDefaultColors can undo the grey header styling
     * when the holder is reused for an ordinary row.
     */
    public static final class ProgressViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public TextView nameText, percentText, completedText;

        int mode;
        private ItemActionListener listener;
        private SharedPreferences preferences;
        private Drawable defaultBackground;
        private Drawable.ConstantState defaultBackgroundState;
        private ColorStateList defaultNameColors, defaultPercentColors, defaultCompletedColors;

        public ProgressViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.txt_name);
            percentText = (TextView) itemView.findViewById(R.id.porcentagem);
            completedText = (TextView) itemView.findViewById(R.id.completos);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            preferences = itemView.getContext().getSharedPreferences("Options", Context.MODE_PRIVATE);
            // COR DO TEXTO COM CONDIÇÃO
            mode = preferences.getInt("modo", 0);
            // Modes 1 and 15 get white name and percent text and the theme accent for the
            // completion text; any other mode sets only the name to dark grey. A holder keeps the
            // mode it read, so a later mode change affects only newly created holders.
            if (mode == 1 || mode == 15) {
                nameText.setTextColor(Color.WHITE);
                percentText.setTextColor(Color.WHITE);
                completedText.setTextColor(ThemeHelper.attrColor(itemView.getContext(), R.attr.colorAccent));
            } else {
                nameText.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.light_grey_900));
            }
            // These values are captured after the mode colors above, so a restore brings back the
            // mode's colors, not the layout's own.
            defaultBackground = itemView.getBackground();
            // With a ConstantState, each restore builds its own new drawable instead of reusing
            // the single saved instance; without one, the saved drawable object itself is put
            // back.
            defaultBackgroundState = defaultBackground == null ? null : defaultBackground.getConstantState();
            defaultNameColors = nameText.getTextColors();
            defaultPercentColors = percentText.getTextColors();
            defaultCompletedColors = completedText.getTextColors();
        }

        /**
         * Counterpart of the grey styling in onBindViewHolder; without it, a holder reused after
         * rows 0, 6 or 11 would keep the grey background and white text on an ordinary row.
         */
        private void restoreDefaultColors() {
            ViewCompat.setBackground(itemView, defaultBackgroundState != null
                    ? defaultBackgroundState.newDrawable(itemView.getResources()) : defaultBackground);
            nameText.setTextColor(defaultNameColors);
            percentText.setTextColor(defaultPercentColors);
            completedText.setTextColor(defaultCompletedColors);
        }

        public void setListener(ItemActionListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // Binding always sets a listener before the row can be tapped; unlike the card holder,
            // any exception from the listener or dialog code propagates.
            listener.onItemAction(v, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            listener.onItemAction(v, getPosition(), true);
            // true consumes the long press so no click follows; long and short taps both reach the
            // same listener and dialog.
            return true;
        }

        public interface ItemActionListener {

            void onItemAction(View view, int position, boolean longClick);
        }
    }

    public interface ItemClickListener {

        void onItemClick(View v, int pos);
    }

}
