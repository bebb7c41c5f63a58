/*
 * Shows a list preference as a dialog whose rows each carry a label and a colored button, and
 * turns a tap on a row or on its button into a stored mode. onPrepareDialogBuilder captures the
 * entries and entry values and gives the dialog an adapter. The adapter builds a holder per row
 * that colors the button from that row's value. Either click writes the value to the "Options"
 * preferences and a flag to the default preferences, closes the dialog and relaunches a main
 * screen in a fresh task.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;

import java.util.ArrayList;

public class CustomListPreference extends ListPreference {

    /**
     * Built again in each onPrepareDialogBuilder call, so it always reads the arrays captured by
     * that call.
     */
    RowAdapter adapter = null;
    /**
     * Labels and values are captured together and checked to have equal length before any row is
     * built, because rows index both arrays with the same position.
     */
    CharSequence[] entryLabels;
    CharSequence[] entryValueList;
    Context context;
    /**
     * Each RowHolder appends its button here, so the list grows with every row view inflated over
     * the preference's lifetime.
     */
    ArrayList<Button> radioButtons;
    private LayoutInflater inflater;
    /**
     * Static, so all instances share these. Each constructor call replaces them with ones bound to
     * its own context, and the click handlers use whichever was set last.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    private static BackupManager backupManager;

    /**
     * Opens the "Options" store and its editor once here, and the click handlers reuse that single
     * editor for each write.
     */
    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        radioButtons = new ArrayList<>();
        backupManager = new BackupManager(context);
        prefs = context.getSharedPreferences("Options", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }


    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        entryLabels = getEntries();
        entryValueList = getEntryValues();

        Log.v("Evento", entryLabels.length + " " + entryValueList.length);
        // Rejects missing arrays or a count mismatch, since the adapter takes its row count from
        // the labels and reads the value at the same position.
        if (entryLabels == null || entryValueList == null || (entryLabels.length != entryValueList.length)) {
            throw new IllegalStateException("ListPreference requires an entries array"
                    + " and an entryValues array which are both the same length");
        }

        adapter = new RowAdapter(this.context);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Selection is handled by the click listeners of the row views.

            }

        });
    }


    private class RowAdapter extends BaseAdapter {
        public RowAdapter(Context context) {

        }

        /**
         * The row count follows the labels, so an empty entries array gives a dialog with no rows.
         */
        public int getCount() {
            return CustomListPreference.this.entryLabels.length;
        }

        /**
         * The position serves as both item and id, as rows are looked up only by index.
         */
        public Object getItem(int i) {
            return i;
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // A view is set up only when first inflated, and the else branch reuses it untouched.
            // This holds because each position has its own view type (see getItemViewType), so a
            // recycled view comes back only for the position it was built for.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.custom_list_preference_row, parent, false);
                RowHolder rowHolder = new RowHolder(convertView, position);
                convertView.setTag(rowHolder);
                convertView.setClickable(true);
                // The listener captures this position, so a tap anywhere on the row selects that
                // entry.
                convertView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                int item = position;

                                // Entry values must be numeric strings; for a value of "3" this
                                // stores 3 under both "modo" and "modo2".
                                int modo = Integer.valueOf((String) entryValueList[item]);
                                prefsEditor.putInt("modo", modo);
                                prefsEditor.putInt("modo2", modo);
                                // commit writes synchronously, so the relaunched activity below
                                // reads the new mode. dataChanged then asks the backup service to
                                // schedule a backup of the changed data.
                                prefsEditor.commit();
                                backupManager.dataChanged();

                                SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor editor2 = defaultPrefs.edit();
                                // Sets "NEW_modo" true only when the chosen value is 1, and false
                                // for every other value.
                                if (modo != 1) {
                                    editor2.putBoolean("NEW_modo", false);
                                } else {
                                    editor2.putBoolean("NEW_modo", true);
                                }
                                editor2.commit();

                                // The dialog is closed before the new task replaces the current
                                // screens.
                                getDialog().dismiss();

                                // A missing "escolheumenu" counts as 1, which picks the drawer
                                // screen; any other stored value opens YourAppMainActivity.
                                Integer escolheuMenu = prefs.getInt("escolheumenu", 1);

                                Intent tela = new Intent(context, YourAppMainActivity.class);
                                if (escolheuMenu == 1) {
                                    tela = new Intent(context, YourAppMainActivityDrawer.class);
                                }
                                tela.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                // CLEAR_TASK together with NEW_TASK drops the existing task, so
                                // every screen restarts and re-reads the new mode. NEW_TASK also
                                // lets the start work from a non-activity context.
                                tela.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(tela);
                            }
                        }
                );

            } else {
                RowHolder rowHolder = (RowHolder) convertView.getTag();
            }

            return convertView;
        }

        /**
         * Each position is its own type and the type count equals the row count, so recycling
         * never hands one row's view to another position.
         */
        public int getItemViewType(int position) {
            return position;
        }

        public int getViewTypeCount() {
            return getCount();
        }

        /**
         * Binds one row's label and button once, at inflation, for the position it was created
         * for.
         */
        class RowHolder {
            private TextView textView = null;
            private Button button = null;

            RowHolder(View row, int position) {
                this.textView = (TextView) row.findViewById(R.id.custom_list_view_row_text_view);
                this.textView.setText(CustomListPreference.this.entryLabels[position]);

                this.button = (Button) row.findViewById(R.id.custom_list_view_row_radio_button);
                // The button's id is set to its position so its click handler can recover the
                // entry index from view.getId().
                this.button.setId(position);
                Log.v("position: ", position + "");

                // The entry value picks the button's background. Values 0 through 15 each map to a
                // drawable, and any other number falls back to the same drawable as 0.
                switch (Integer.valueOf(entryValueList[position].toString())) {

                    case 0:
                        this.button.setBackgroundResource(R.drawable.material_white);
                        break;
                    case 1:
                        this.button.setBackgroundResource(R.drawable.material_black);
                        break;
                    case 2:
                        this.button.setBackgroundResource(R.drawable.material_red);
                        break;
                    case 3:
                        this.button.setBackgroundResource(R.drawable.material_pink);
                        break;
                    case 4:
                        this.button.setBackgroundResource(R.drawable.material_purple);
                        break;
                    case 5:
                        this.button.setBackgroundResource(R.drawable.material_dpurple);
                        break;
                    case 6:
                        this.button.setBackgroundResource(R.drawable.material_indigo);
                        break;
                    case 7:
                        this.button.setBackgroundResource(R.drawable.material_blue);
                        break;
                    case 8:
                        this.button.setBackgroundResource(R.drawable.material_lblue);
                        break;
                    case 9:
                        this.button.setBackgroundResource(R.drawable.material_cyan);
                        break;
                    case 10:
                        this.button.setBackgroundResource(R.drawable.material_teal);
                        break;
                    case 11:
                        this.button.setBackgroundResource(R.drawable.material_green);
                        break;
                    case 12:
                        this.button.setBackgroundResource(R.drawable.material_orange);
                        break;
                    case 13:
                        this.button.setBackgroundResource(R.drawable.material_brown);
                        break;
                    case 14:
                        this.button.setBackgroundResource(R.drawable.material_bgrey);
                        break;
                    case 15:
                        this.button.setBackgroundResource(R.drawable.material_blacksoft);
                        break;
                    default:
                        this.button.setBackgroundResource(R.drawable.material_white);
                        break;
                }

                radioButtons.add(this.button);


                // Performs the same save, flag, dismiss and relaunch steps as the row listener,
                // but finds the index from the button's id rather than from a captured position.
                this.button.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                int item = view.getId();

                                int modo = Integer.valueOf((String) entryValueList[item]);
                                prefsEditor.putInt("modo", modo);
                                prefsEditor.putInt("modo2", modo);
                                prefsEditor.commit();
                                backupManager.dataChanged();

                                SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor editor2 = defaultPrefs.edit();
                                if (modo != 1) {
                                    editor2.putBoolean("NEW_modo", false);
                                } else {
                                    editor2.putBoolean("NEW_modo", true);
                                }
                                editor2.commit();

                                getDialog().dismiss();

                                Integer escolheuMenu = prefs.getInt("escolheumenu", 1);

                                Intent tela = new Intent(context, YourAppMainActivity.class);
                                if (escolheuMenu == 1) {
                                    tela = new Intent(context, YourAppMainActivityDrawer.class);
                                }
                                tela.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                tela.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(tela);
                            }
                        }
                );
            }
        }
    }
}
