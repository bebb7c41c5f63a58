/*
 * Lists the offering topics in a RecyclerView with live text search and an optional banner ad.
 * onCreate builds ReadingNote items from two parallel string arrays, stores them in the items
 * field and gives them to OfferAdapter. Each change to the search query filters that full list and
 * passes the result to the adapter, and closing the search view restores the full list. When
 * "compra_noads" is false, an AdView is added and one ad request is made on the first layout pass.
 * The ad is paused, resumed and destroyed together with the activity.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.ofertas;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.ui.adapters.OfferAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.model.ReadingNote;

import java.util.ArrayList;
import java.util.List;

public class OfertasMainActivity extends AppCompatActivity  implements SearchView.OnQueryTextListener {

    private SharedPreferences preferences;


    Integer themeMode;
    private OfferAdapter adapter;
    private FrameLayout adContainer;
    TextView noteText ;
    RecyclerView recyclerView;
    FloatingActionButton floatButton;
    /**
     * Read from "compra_noads". When true, no AdView is created, so adView stays null and the
     * lifecycle methods skip it.
     */
    Boolean noAds;
    private AdView adView;
    /**
     * Full, unfiltered list filled by buildItems. Each query filters from this list, not from the
     * previous result, so deleting characters widens the matches again.
     */
    private List<ReadingNote> items;
    /**
     * Guards loadAdOnce, because the global layout listener fires on every layout pass and is
     * never removed.
     */
    private Boolean adRequested = false;


    @Override
    public boolean onQueryTextChange(String newText) {
        List<ReadingNote> filteredModelList = filterItems(items, newText);
        adapter.updateItems(filteredModelList);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView handle submission itself; filtering already happens
        // on each text change.
        return false;
    }

    /**
     * Matches a lowercase substring against both the note and the title, so "OFER" finds "Oferta".
     * An empty query matches every item, because contains("") is always true.
     */
    private List<ReadingNote> filterItems(List<ReadingNote> items, String query) {
        query = query.toLowerCase();
        final List<ReadingNote> filteredItems = new ArrayList<>();
        for (ReadingNote item : items) {
            final String nota_lower = item.getNota().toLowerCase();
            final String text_lower = item.getTitle().toLowerCase();
            if (nota_lower.contains(query) || text_lower.contains(query)) {
                filteredItems.add(item);
            }
        }
        return filteredItems;
    }

    /**
     * called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Backup (Preferences)
        BackupManager backupManager = new BackupManager(this);
        // Options Preferences Init
        preferences = getSharedPreferences("Options", MODE_PRIVATE);
        preferences.edit();
        // informacao de compra de produto (anuncios/funcionalidades)
        noAds = preferences.getBoolean("compra_noads",false);

        themeMode = preferences.getInt("modo", 0);

        // mudanca do tema baseado na preferencia selecionada
        if (themeMode >= 1) {
            setTheme(ThemeHelper.themeFor(themeMode, true));
        }

        setContentView(R.layout.activity_temas_main);
        adContainer = findViewById(R.id.ad_view_container);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = findViewById(R.id.temasList);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Shows the note of the first visible row in the floating label. Failures are swallowed,
        // such as the -1 position returned when no row is visible.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                try {
                    int position = layoutManager.findFirstVisibleItemPosition();
                    noteText.setText(items.get(position).getNota());


                } catch (Exception ex) {
                }

            }
        });

        // Get extras from calling activity
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        String[] titles;

       // The number of titles sets the number of rows.
       titles = getResources().getStringArray(R.array.apo_ofertas);


        // buildItems also fills the items field, which the search callbacks and the collapse
        // listener read later.
        adapter = new OfferAdapter(buildItems(titles),getApplicationContext());
        recyclerView.setAdapter(adapter);


            noteText = findViewById(R.id.letterFloat);
            floatButton = findViewById(R.id.floatButton);
            // The floating letter label and the button are hidden on this screen.
            floatButton.setVisibility(View.GONE);
            noteText.setVisibility(View.GONE);

        setTitle(getString(R.string.apo_ofertas));

        //anuncios
        if (!noAds) {
            // Create a new ad view.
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


            // Optimize ad loading by waiting until the activity's layout is complete.
            adContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                    this::loadAdOnce);
        }

        ProgressBar progress = findViewById(R.id.progressBarCenter);
        // The list was built synchronously above, so the spinner is hidden right away.
        progress.setVisibility(View.GONE);


        }

    private AdSize buildAdSize() {

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;


        // Adaptive banner sizes take a width in dp, so pixels are divided by density: 1080 px at
        // density 3.0 gives 360 dp.
        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return  AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this,
                adWidth);

    }





    private void loadAdOnce() {
        if (!adRequested) {
            adRequested =true;
            loadAd();
        }
    }

    private void loadAd() {

        AdSize adSize = buildAdSize();


        // Set the ad unit ID and size.
        adView.setAdUnitId(getString(R.string.banner_versoes));
        // The ad unit ID and size are set before loadAd is called, as the AdMob SDK requires.
        adView.setAdSize(adSize);

        // Build and load an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);
    }



    private List<ReadingNote> buildItems(final String[] array)
    {
        // Each entry is pipe-separated and pairs with the title at the same index. This array
        // needs at least as many entries as the titles array, or the loop throws an index error
        // during onCreate.
        String[] locationList = getResources().getStringArray(R.array.apo_ofertas_sig);
        items = new ArrayList<>();
        for (int i = 0; i < array.length; i++)
        {
            final ReadingNote item = new ReadingNote();
            String test[];
            int teste2 = i+1;
            // Stores the 1-based position as text, so the third title gets "3".
            item.verses = "" + teste2;
            item.title = array[i];
            test = locationList[i].split("\\|");
            // Only entries with three or more fields set a note, taken from the first field:
            // "A|B|C" sets nota to "A", while "A|B" leaves nota unchanged.
            if (test.length >= 3 ) {
                item.nota = test[0];

            }
             items.add(item);

        }

        return items;
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_temas_biblia, menu);

        // In dark mode each menu icon is tinted white. mutate gives the icon its own state, so the
        // tint doesn't change other uses of the same drawable.
        if (ThemeHelper.isDarkMode(themeMode)) {
            for(int i = 0; i < menu.size(); i++){
                Drawable drawable = menu.getItem(i).getIcon();
                if(drawable != null) {
                    drawable.mutate();
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
            }

        }

        final MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(myActionMenuItem);

        // If the menu has no search action view, the query callbacks are never connected and the
        // list can't be filtered.
        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
        }

        MenuItemCompat.setOnActionExpandListener(myActionMenuItem, new MenuItemCompat.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionExpand(final MenuItem item)
            {
                // Returning true allows the search field to expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(final MenuItem item)
            {
                // Restore the full list when the search view closes
                adapter.updateItems(items);
                return true;
            }
        });

        return true;
    }







    @Override
    public void onDestroy() {
        super.onDestroy();

        // Destroy the AdView.
        if (adView != null) {
            // adView is created only when ads are enabled, so this check skips it for ad-free
            // users.
            adView.destroy();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {


            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Called when the user is leaving this activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Pauses the banner with the activity when it was created; onResume resumes it in the same
        // way.
        if (adView != null) {
            adView.pause();
        }

    }

    /**
     * Called when the activity returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
    }

}
