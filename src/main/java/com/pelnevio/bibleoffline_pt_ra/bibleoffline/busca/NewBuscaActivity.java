/*
 * Search screen for the Bible app. It reads its settings from the "Options" shared preferences and
 * shows a book spinner, four radio options and two switches, and each control writes its change
 * back at once with commit and a backup notice. A search intent can arrive at creation or through
 * onNewIntent, and both paths go to handleSearchIntent. That method saves the query as a recent
 * suggestion and logs it to Facebook and Firebase analytics. It then stores the query as
 * "textpesq" with "realpesq" set to true and opens BuscaResultActivity; queries shorter than two
 * characters get a snackbar instead. Unless "compra_noads" is true, a banner ad is requested once
 * on the first layout and then follows the pause, resume and destroy calls, while the in-memory
 * search history is written back in onStop.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca;

import android.app.Activity;
import android.app.SearchManager;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashSet;
import java.util.Set;

public class NewBuscaActivity extends AppCompatActivity {

    private Switch incompletosSwitch, orderSwitch;
    private AdView adView;
    RadioButton option1Button, option2Button, option3Button, option4Button;
    /**
     * Holds its own HashSet copy of the stored "SearchHistory" set, because Android forbids
     * changing the instance that getStringSet returns.
     */
    private Set<String> searchHistory;
    private SharedPreferences prefs;
    /**
     * One editor is shared by every listener, so each commit also writes any puts still pending
     * from other code paths.
     */
    private SharedPreferences.Editor prefsEditor;
    private BackupManager backupManager;
    Boolean noAdsPurchased;
    Integer selectedOption;
    Boolean incompletosEnabled;
    Boolean orderEnabled;
    String bibleVersion;
    Integer mode;

    private FirebaseAnalytics analytics;

    /**
     * The global layout listener is never removed and fires on every layout pass, so this flag
     * limits the ad request to one.
     */
    private Boolean adRequested = false;

    /**
     * Turns the screen width from pixels to dp for the anchored adaptive banner; for example, 1080
     * px at density 2.625 gives (int) 411.4 = 411 dp.
     */
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private FrameLayout adContainer;

    /** Called when the activity is first created. */

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        backupManager = new BackupManager(this);
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        noAdsPurchased = prefs.getBoolean("compra_noads", false);
        incompletosEnabled = prefs.getBoolean("switchincompletos", true);
        orderEnabled = prefs.getBoolean("switchinorder", true);
        mode = prefs.getInt("modo", 0);
        bibleVersion = prefs.getString("versaob", getString(R.string.versaob));

        // Appends an entry to a counted list in preferences: with "tfragment_size" at 3, it writes
        // "tfragment_3" as "NewBuscaActivity" and raises the size to 4, so every creation adds one
        // entry.
        int tfragmentSize = prefs.getInt("tfragment_size", 0);


        prefsEditor.putString("tfragment_"+tfragmentSize, this.getClass().getSimpleName());
        tfragmentSize = tfragmentSize + 1;
        prefsEditor.putInt("tfragment_size", tfragmentSize);
        prefsEditor.commit();

        // The theme is applied before setContentView so the inflated layout uses it; mode 0 keeps
        // the theme declared for the activity.
        if (mode >= 1) {
            boolean temdrawer = true;
            int mode2 = ThemeHelper.themeFor(mode, temdrawer);
            setTheme(mode2);

        }

        setContentView(R.layout.activity_new_busca);
        adContainer = findViewById(R.id.ad_view_container);


        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        searchHistory = new HashSet<String>(prefs.getStringSet("SearchHistory", new HashSet<String>()));

        analytics = FirebaseAnalytics.getInstance(this);

        option1Button = findViewById(R.id.option1);
        option2Button = findViewById(R.id.option2);
        option3Button = findViewById(R.id.option3);
        option4Button = findViewById(R.id.option4);

        incompletosSwitch = findViewById(R.id.switchincompletos);
        orderSwitch = (Switch) findViewById(R.id.orderSwitch);


        Spinner spinner = findViewById(R.id.spinner1);
        int sdk = android.os.Build.VERSION.SDK_INT;

        int simple_spinner;

        // API level 10 and below use the app's own spinner item layout, and later levels use the
        // platform layout.
        if (sdk <= 10) {
            simple_spinner = R.layout.simple_2_spinner_item;
        } else {
            simple_spinner = android.R.layout.simple_spinner_item;
        }

        // The list of book names depends on the Bible version that is saved in preferences.
        int groupBooks = ThemeHelper.bookNamesArray(bibleVersion);

        ArrayAdapter adapter = ArrayAdapter.createFromResource(this, groupBooks, simple_spinner);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new BookSpinnerListener());


        // The listener is attached before this selection is made, so the spinner reports the
        // position restored from "livro" and that book's code is also written to "plivro".
        int books = ThemeHelper.bookIndex(prefs.getString("livro", "01O"));
        spinner.setSelection(books);


        // Values 0 to 3 check the matching button; any other stored value leaves all four
        // unchecked.
        selectedOption = prefs.getInt("pconf", 0);
        if (selectedOption == 0) {
            option1Button.setChecked(true);
        }
        if (selectedOption == 1) {
            option2Button.setChecked(true);
        }
        if (selectedOption == 2) {
            option3Button.setChecked(true);
        }
        if (selectedOption == 3) {
            option4Button.setChecked(true);
        }

        // Each checked button overwrites "pconf", so the last checked one wins; if only option3 is
        // checked, "pconf" becomes 2.
        View.OnClickListener onRadioButtonClicked = new View.OnClickListener() {
            public void onClick(View v) {
                if (!NewBuscaActivity.this.option1Button.isChecked()) ;
                else prefsEditor.putInt("pconf", 0);
                if (!NewBuscaActivity.this.option2Button.isChecked()) ;
                else prefsEditor.putInt("pconf", 1);
                if (!NewBuscaActivity.this.option3Button.isChecked()) ;
                else prefsEditor.putInt("pconf", 2);
                if (!NewBuscaActivity.this.option4Button.isChecked()) ;
                else prefsEditor.putInt("pconf", 3);
                prefsEditor.commit();
                backupManager.dataChanged();
            }
        };
        option1Button.setOnClickListener(onRadioButtonClicked);
        option2Button.setOnClickListener(onRadioButtonClicked);
        option3Button.setOnClickListener(onRadioButtonClicked);
        option4Button.setOnClickListener(onRadioButtonClicked);
        incompletosSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    prefsEditor.putBoolean("switchincompletos", true);
                } else {
                    prefsEditor.putBoolean("switchincompletos", false);
                }
                prefsEditor.commit();
                backupManager.dataChanged();
            }
        });
        // The listener is already attached, so if this call changes the switch state the value is
        // committed again, unchanged.
        incompletosSwitch.setChecked(incompletosEnabled);

        orderSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefsEditor.putBoolean("switchinorder", true);
                } else {
                    prefsEditor.putBoolean("switchinorder", false);
                }
                prefsEditor.commit();
                backupManager.dataChanged();
            }
        });
        orderSwitch.setChecked(orderEnabled);


        // adView stays null when ads were bought, which is why the lifecycle methods check it for
        // null before use.
        if (!noAdsPurchased) {
            {
                adView = new AdView(this);
                adContainer.addView(adView);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();

                        // The container turns black only after an ad has actually loaded.
                        adContainer.setBackgroundColor(Color.BLACK);
                    }
                });
                ViewTreeObserver viewTreeObserver = adContainer.getViewTreeObserver();
                // The ad is not requested until the container has been laid out, and loadAdOnce
                // ignores every later layout pass.
                viewTreeObserver.addOnGlobalLayoutListener(() -> loadAdOnce());
            }


        }

        // Handles the intent that started the activity; later searches arrive through onNewIntent.
        handleSearchIntent(getIntent());

    }


    @Override
    public void onStart() {

        super.onStart();
    }


    private void handleSearchIntent(Intent intent) {

        // Accepts both the platform search action and the Google search action string.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) || "com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())) {

            String query = intent.getStringExtra(SearchManager.QUERY);

            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this.getApplicationContext(), MySuggestionProvider.AUTHORITY, MySuggestionProvider.MODE);
            // The query is saved as a suggestion before the length check, so even a one-character
            // query shows up later as a suggestion.
            suggestions.saveRecentQuery(query, null);

            Log.v("Busquei: ", query);

            int tamanho = query.length();

            // A query such as "a" only shows the snackbar, while "fé" runs the search.
            if (tamanho >= 2) {

                InputMethodManager imm;
                imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    if (getCurrentFocus() != null) {
                        if (getCurrentFocus().getWindowToken() != null) {
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }
                    }
                }
                //Facebook Marketing
                try {
                    AppEventsLogger logger = AppEventsLogger.newLogger(this);
                    Bundle params = new Bundle();
                    params.putString(AppEventsConstants.EVENT_PARAM_SEARCH_STRING, query);
                    logger.logEvent(AppEventsConstants.EVENT_NAME_SEARCHED, params);

                    // This call sits inside the Facebook block, so if the logging throws first,
                    // the query is not added to the history.
                    addToSearchHistory(query);


                } catch (Exception ignored) {
                }

                //Firebase Marketing
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, query);
                    bundle.putString("versionsid", bibleVersion);
                    analytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
                } catch (Exception ignored) {
                }

                //OK, rodando a pesquisa...
                prefsEditor.putString("textpesq", query);
                prefsEditor.putBoolean("realpesq", true);
                prefsEditor.commit();
                backupManager.dataChanged();
                Intent il = new Intent(NewBuscaActivity.this, BuscaResultActivity.class);
                NewBuscaActivity.this.startActivity(il);

            } else {
                View rootLayout = this.findViewById(android.R.id.content);
                Snackbar.make(rootLayout, getString(R.string.pesquisa_dialog_msg), Snackbar.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Maps the spinner position to a book code and stores it under "plivro", which is a different
     * key from the "livro" that the initial selection is read from.
     */
    public class BookSpinnerListener implements OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            prefsEditor.putString("plivro", ThemeHelper.bookCode(pos));
            prefsEditor.commit();
            backupManager.dataChanged();

        }

        public void onNothingSelected(AdapterView parent) {
// Do nothing.
        }

    }

    /**
     * setIntent makes later getIntent calls return this search, and the query is handled the same
     * way as at creation.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {

            setIntent(newIntent);
            handleSearchIntent(newIntent);
        }





    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_search, menu);


        // In dark mode every menu icon is tinted white; mutate gives each drawable its own state,
        // so the tint does not spread to other users of the same resource.
        if (ThemeHelper.isDarkMode(mode)) {
            for (int i = 0; i < menu.size(); i++) {
                Drawable drawable = menu.getItem(i).getIcon();
                if (drawable != null) {
                    drawable.mutate();
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        // The search view starts expanded and focused. The searchable info sends each submitted
        // query back to this component as a search intent, which goes through onNewIntent.
        SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.app_bar_search));
        mSearchView.setIconifiedByDefault(false);
        mSearchView.requestFocus();
        mSearchView.setQueryHint(getString(R.string.search_hint));

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));

        return true;
    }
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Hides the soft keyboard when the activity leaves the foreground, and any exception from that
     * is ignored.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        try {
            InputMethodManager imm;
            imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                if (getCurrentFocus() != null) {
                    if (getCurrentFocus().getWindowToken() != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        super.onPause();
    }

    @Override
    public void onResume() {

        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    /**
     * The history set is only written to preferences here, so queries added after the last stop
     * are held only in memory.
     */
    @Override
    public void onStop() {
        super.onStop();
        saveSearchHistory();
    }

    /**
     * Stores the in-memory set and commits it synchronously.
     */
    private void saveSearchHistory() {
        prefsEditor.putStringSet("SearchHistory", searchHistory);
        prefsEditor.commit();
    }


    private void loadAdOnce() {
        // If an ad is not yet requested, load the ad.
        if (!adRequested) {
            adRequested = true;
            loadAd();
        }
    }

    /**
     * The ad unit id comes from a string resource, and both the unit id and the size are set on
     * the AdView before the request is sent.
     */
    private void loadAd() {

        AdSize adSize = createAdSize();

        adView.setAdUnitId(getString(R.string.banner_busca));
        adView.setAdSize(adSize);


        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Load the ad into the AdView
        adView.loadAd(adRequest);
    }

    //Incluir Lista de Pesquisa
    private ArrayAdapter<String> createHistoryAdapter() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, searchHistory.toArray(new String[searchHistory.size()])) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                textView.setTextColor(Color.WHITE);
                return view;
            }
        };
        return adapter;
    }

    /**
     * Duplicate queries are skipped, and a new query is only saved to storage in onStop.
     */
    private void addToSearchHistory(String query) {
        if (!searchHistory.contains(query)) {
            searchHistory.add(query);
            createHistoryAdapter();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {

            // The action bar's up arrow acts the same as the back button.
            case android.R.id.home:
                onBackPressed();
                return (true);
        }
        return super.onOptionsItemSelected(item);
    }

}
