/*
 * Settings screen for how the reader shows text; each control is loaded from "Options" and writes
 * its own key back on every change, with commit and a backup request. Text size and spacing use
 * seek bars, the typeface a spinner stored by position, and three switches go through bindSwitch
 * as int 1 or 0, while the red words switch is stored as a boolean. The sample view follows the
 * size bar as it moves.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;

/**
 * Reading options that the reader screens read from "Options": text size ("fonte", float),
 * verse spacing in pixels ("espac"), typeface ("fonte_tipo", 0 to 3), full screen ("full"), screen kept on
 * ("power"), words of Jesus in red ("jesus_red", boolean) and section titles ("rtitulos").
 * Each change is stored at once.
 */
public class FontMainActivity extends AppCompatActivity {

    /**
     * Offset between bar progress and text size: progress 8 means size 18, the default.
     */
    static final float MIN_SIZE = 10f;

    private SharedPreferences prefs;
    private BackupManager backupManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("Options", MODE_PRIVATE);
        backupManager = new BackupManager(this);
        int mode = prefs.getInt("modo", 0);
        // Set before setContentView so the inflated views take the theme; mode 0 keeps the
        // activity's default theme.
        if (mode >= 1) setTheme(ThemeHelper.themeFor(mode, true));
        setContentView(R.layout.activity_font_main);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final TextView sample = findViewById(R.id.font_sample);
        SeekBar size = findViewById(R.id.font_size);
        float fonte = prefs.getFloat("fonte", 18f);
        // The cast truncates: a stored 18.5 puts the bar at 8.
        size.setProgress((int) (fonte - MIN_SIZE));
        sample.setTextSize(fonte);
        // Attached after setProgress, so placing the bar at its stored value does not write it
        // back.
        size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 gives size 10, progress 14 gives 24.
                float value = MIN_SIZE + progress;
                sample.setTextSize(value);
                prefs.edit().putFloat("fonte", value).commit();
                backupManager.dataChanged();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        SeekBar spacing = findViewById(R.id.font_spacing);
        // Spacing is stored as the raw bar progress, 0 when nothing is stored.
        spacing.setProgress(prefs.getInt("espac", 0));
        spacing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.edit().putInt("espac", progress).commit();
                backupManager.dataChanged();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        bindSpinner(R.id.font_type, "fonte_tipo");
        bindSwitch(R.id.font_full, "full");
        bindSwitch(R.id.font_power, "power");
        bindSwitch(R.id.font_titles, "rtitulos");
        CompoundButton red = findViewById(R.id.font_jesus_red);
        // Unlike the other switches this one is a boolean and is on by default.
        red.setChecked(prefs.getBoolean("jesus_red", true));
        red.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("jesus_red", isChecked).commit();
                backupManager.dataChanged();
            }
        });
    }

    private void bindSpinner(int id, final String key) {
        Spinner spinner = findViewById(id);
        // The stored value is the item position; with nothing stored the first item is selected.
        spinner.setSelection(prefs.getInt(key, 0));
        spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                // Spinners can also report the initial selection after layout, so the stored
                // position may be written back once unchanged.
                prefs.edit().putInt(key, position).commit();
                backupManager.dataChanged();
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
    }

    private void bindSwitch(int id, final String key) {
        CompoundButton button = findViewById(id);
        // Int flags rather than booleans: 1 shows on, any other value shows off.
        button.setChecked(prefs.getInt(key, 0) == 1);
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putInt(key, isChecked ? 1 : 0).commit();
                backupManager.dataChanged();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up just closes the screen; every change is already stored.
        finish();
        return true;
    }
}
