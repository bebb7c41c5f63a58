/*
 * Preference screen for the theme and the push notification topics. onCreate shows
 * GeneralPreferenceFragment unless the intent names a fragment, and isValidFragment admits only
 * that class. The fragment loads pref_general, sets each push switch from its int flag in
 * "Options", and on a change stores the flag and passes all current flags to
 * ThemeHelper.applyPushSettings.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;

import java.util.Locale;

/**
 * Settings: the theme ("modo", chosen through CustomListPreference) and the push topics. Callers
 * open GeneralPreferenceFragment through PreferenceActivity.EXTRA_SHOW_FRAGMENT.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, where the fragment is restored, and when EXTRA_SHOW_FRAGMENT
        // makes PreferenceActivity show one itself.
        if (savedInstanceState == null && getIntent().getStringExtra(EXTRA_SHOW_FRAGMENT) == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new GeneralPreferenceFragment()).commit();
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity builds only fragments this accepts; any other name is refused.
        return GeneralPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * Push switches mirror the int flags "push...F" of "Options" (1 on, 0 off) that the push code
     * reads; a change re-applies the topic subscriptions.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener {

        /**
         * Each key must name a SwitchPreference in pref_general for the cast and listener setup
         * below.
         */
        static final String[] PUSH_KEYS = {"pushdayF", "pushplanoF", "pushdataF", "pushdomingoF", "pushnewsF"};

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            SharedPreferences options = getActivity().getSharedPreferences("Options", Context.MODE_PRIVATE);
            for (String key : PUSH_KEYS) {
                SwitchPreference push = (SwitchPreference) findPreference(key);
                // A missing flag reads as 1, so each topic is on until the user turns it off.
                push.setChecked(options.getInt(key, 1) == 1);
                push.setOnPreferenceChangeListener(this);
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Context context = getActivity();
            SharedPreferences options = context.getSharedPreferences("Options", Context.MODE_PRIVATE);
            // Stored before applyPushSettings, so the reads below already see the new value for
            // this key.
            options.edit().putInt(preference.getKey(), Boolean.TRUE.equals(newValue) ? 1 : 0).commit();
            new android.app.backup.BackupManager(context).dataChanged();
            // Any language whose code does not contain "pt" maps to "en".
            String lang = Locale.getDefault().getLanguage().contains("pt") ? "pt" : "en";
            // "pushday" is read here but not set by this screen; it defaults to 1 like the others.
            ThemeHelper.applyPushSettings(context, lang, options.getBoolean("compra_apostolica", false),
                    options.getInt("pushdomingoF", 1), options.getInt("pushdataF", 1),
                    options.getInt("pushplanoF", 1), options.getInt("pushnewsF", 1),
                    options.getInt("pushday", 1), options.getInt("pushdayF", 1));
            // Returning true lets the switch keep its new state.
            return true;
        }
    }
}
