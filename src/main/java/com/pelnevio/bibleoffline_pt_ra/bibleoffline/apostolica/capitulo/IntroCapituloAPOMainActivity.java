/*
 * Lists every book name as a row in a RecyclerView through BooksAdapter, lets the toolbar search
 * narrow the rows, and shows a banner ad unless the "compra_noads" preference is set. The items
 * field holds the full list built in onCreate. Each keystroke in the search view passes a filtered
 * copy to the adapter while items stays whole, so collapsing the search can hand the full list
 * back. The ad is requested once, on the first layout pass of its container, and pause, resume and
 * destroy reach the AdView only when one was created.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.capitulo;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.ui.adapters.BooksAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.model.ReadingNote;

import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.List;

public class IntroCapituloAPOMainActivity
        extends AppCompatActivity implements
        SearchView.OnQueryTextListener {
    private AdView adView;
    Boolean adsRemoved;
    /**
     * Guards loadAdOnce: the global layout listener fires on every layout pass, but only the first
     * may request an ad.
     */
    private Boolean adRequested = false;
    private FrameLayout adContainer;
    TextView letterFloat;
    FloatingActionButton floatButton;
    RecyclerView bookList;
    Integer themeMode;
    String version;
    String[] bookNames;
    private BooksAdapter adapter;
    /**
     * Full, unfiltered book list; filtering never changes it, only what the adapter shows.
     */
    private List<ReadingNote> items;
    /**
     * Abbreviations matched to bookNames by index; buildBookItems reads one per name.
     */
    String[] bookAbbrevs;
    private SharedPreferences prefs;

    /**
     * Builds one entry per name: verses from ThemeHelper.bookCode(i), title from the name, nota
     * from the abbreviation at the same index. bookAbbrevs must be set and at least as long as
     * nomes. The result also replaces the items field.
     */
    private List<ReadingNote> buildBookItems(String[] nomes) {
        String[] ofertasOutName = getResources().getStringArray(R.array.apo_ofertas_sig);
        items = new ArrayList<>();
        ReadingNote itemM;
        // Entry i takes ThemeHelper.bookCode(i), so codes follow position in nomes, not the name
        // itself.
        for (int i = 0; i < nomes.length; i++) {

            itemM = new ReadingNote();
            itemM.verses = ThemeHelper.bookCode(i);
            itemM.title = nomes[i];
            itemM.nota = bookAbbrevs[i];
            items.add(itemM);

        }

        return items;
    }

    /**
     * Keeps, in their original order, the items whose abbreviation or title contains term,
     * ignoring case; the input list is left unchanged. For example, term "GN" becomes "gn" and
     * matches an item with abbreviation "Gn" even if its title has no "gn". An empty term matches
     * every item, since contains("") is always true.
     */
    private List<ReadingNote> filterBooks(List<ReadingNote> itens, String term) {
        term = term.toLowerCase();
        List<ReadingNote> filteredItems = new ArrayList<ReadingNote>();

        for (ReadingNote item : itens) {

            final String text = item.getNota().toLowerCase();
            final String totalText = item.getTitle().toLowerCase();
            if (text.contains(term) || totalText.contains(term)) {
                filteredItems.add(item);
            }
        }

        return filteredItems;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returns false so the SearchView does its default submit handling; filtering already
        // happens on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // this is your adapter that will be filtered
        List<ReadingNote> filteredModelList = filterBooks(items, newText);
        adapter.updateItems(filteredModelList);
        return true;
    }
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        new BackupManager(this);
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
       adsRemoved = prefs.getBoolean("compra_noads", false);
        themeMode = prefs.getInt("modo", 0);
        version = prefs.getString("versaob", getString(R.string.versaob));

        // The abbreviation array is chosen by the version's language and must have at least as
        // many entries as bookNames, since buildBookItems indexes it by the same position.
        bookAbbrevs = ThemeHelper.isPortuguese(version) ? getResources().getStringArray(R.array.ablivros_pt) : getResources().getStringArray(R.array.ablivros_en);


        // Must run before setContentView so the layout inflates with the selected theme.
        if (themeMode >= 1) {

            setTheme(ThemeHelper.themeFor(themeMode, true));

        }

        setContentView(R.layout.activity_temas_main);

        adContainer = findViewById(R.id.ad_view_container);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        //setup your RecyclerView
        bookList =  findViewById(R.id.temasList);
        // setHasFixedSize tells the RecyclerView that adapter changes don't alter its own size,
        // letting it skip a full relayout.
        bookList.setHasFixedSize(true);



        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        layoutManager.setOrientation(RecyclerView.VERTICAL);
        bookList.setLayoutManager(layoutManager);

        bookList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                try {
                    // When no row is visible this returns RecyclerView.NO_POSITION (-1); items.get
                    // then throws and the catch leaves the label as it was.
                    int position = layoutManager.findFirstVisibleItemPosition();
                    letterFloat.setText(items.get(position).getNota());

                } catch (Exception e) {

                }
            }
        });

        Bundle b = getIntent().getExtras();


        String[] ofertasOut = getResources().getStringArray(R.array.apo_ofertas);
        bookNames = ThemeHelper.bookNames(version, getApplicationContext());

        // items must be built before the adapter, which is given this same list.
        items = buildBookItems(bookNames);

        adapter = new BooksAdapter(items, getApplicationContext());
        bookList.setAdapter(adapter);
        letterFloat = findViewById(R.id.letterFloat);
        floatButton = findViewById(R.id.floatButton);

        floatButton.setVisibility(View.GONE);


        letterFloat.setVisibility(View.GONE);


        setTitle("Introdução dos Livros");

        // When ads are removed adView stays null, which is why onPause, onResume and onDestroy
        // check it first.
        if (!adsRemoved) {
            adView = new AdView(this);
            adContainer.addView(adView);

            // Set an AdListener on the AdView to wait for the ad to load.
            adView.setAdListener(
                    new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            adContainer.setBackgroundColor(Color.BLACK);
                        }
                    });

            // The request is deferred to the container's first layout pass; the listener stays
            // registered, and later passes reach loadAdOnce only to be ignored.
            adContainer
                    .getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    loadAdOnce();
                                }
                            });
        }

        ProgressBar centeredProgressBar = findViewById(R.id.progressBarCenter);
        centeredProgressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_temas_biblia, menu);
        // In dark modes each menu icon is tinted white; mutate gives the icon its own state so the
        // tint doesn't reach other users of the same drawable.
        if (ThemeHelper.isDarkMode(themeMode)) {
            for (int i = 0; i < menu.size(); i++) {
                Drawable drawable = menu.getItem(i).getIcon();
                if (drawable != null) {
                    drawable.mutate();
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        final MenuItem searchItem = menu.findItem(R.id.action_search);

        // If the item has no SearchView as its action view, no query listener is set and the list
        // is never filtered.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null) {
            searchView.setOnQueryTextListener(this);

        }
        // Restore the full list when the search view is collapsed
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true; // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                // Collapsing the search restores the full list, undoing any filter from
                // onQueryTextChange.
                adapter.updateItems(items);

                return true;
            }
        });
        return true;

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        if (adView != null) {
            // Releases the banner's resources when the screen is destroyed.
            adView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Called when leaving the activity
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * Called when returning to the activity
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Gets current banner width and height.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to density-independent width, truncating: 1080 px at density 2.625 gives
        // 411.43, cast to 411.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void loadAdOnce() {
        if (!adRequested) {
            adRequested = true;
            loadAd();
        }
    }

    /**
     * Request a new ad.
     */
    private void loadAd() {
        // Determine the ad size.
        AdSize adSize = getAdSize();

        // Set the adaptive ad size on the ad view.
        adView.setAdUnitId(getString(R.string.banner_versoes));
        // The ad unit and size are set here, before loadAd; loadAdOnce keeps this from running on
        // the same AdView twice.
        adView.setAdSize(adSize);

        // Create an ad request to load an adaptive banner ad.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad.
        adView.loadAd(adRequest);
    }
}
