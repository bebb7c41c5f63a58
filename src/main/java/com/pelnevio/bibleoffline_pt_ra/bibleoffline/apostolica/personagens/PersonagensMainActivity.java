/*
 * Lists the Bible characters from string-array resources in a RecyclerView that a SearchView
 * filters by name or description, with an adaptive banner ad unless the ad-free flag is set.
 * buildItems pairs each name with the same-index entry of apo_personagens_sig and keeps the full
 * list in items. onQueryTextChange fills the adapter with a filtered copy, and collapsing the
 * search restores items. A scroll listener shows the first visible item's note in a floating
 * letter view, which onCreate hides along with the floating button. The ad is sized from the
 * screen width and requested once, on the first layout pass.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.personagens;

import android.app.backup.BackupManager;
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
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.ui.adapters.StudiesAdapter2;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.model.ReadingNote;

import java.util.ArrayList;
import java.util.List;

public class PersonagensMainActivity extends AppCompatActivity
                implements SearchView.OnQueryTextListener{
    private SharedPreferences prefs;
    private StudiesAdapter2 adapter;
    private List<ReadingNote> items;
    private FrameLayout adContainer;
    Boolean adsRemoved;
    private AdView adView;
    RecyclerView characterList;
    FloatingActionButton floatButton;
    TextView letterView;
    Integer mode;

    /**
     * Guards requestAdOnce: the global layout listener fires on every layout pass and is never
     * removed, so the ad is configured and loaded only the first time.
     */
    private Boolean adRequested = false;


    /**
     * Case-insensitive substring match on note or title, with both sides lowercased in the default
     * locale. An empty query matches every item, so clearing the box shows the full list again; a
     * query of PA keeps any title containing pa in any case.
     */
    private List<ReadingNote> filterItems(List<ReadingNote> pl, String query) {

        query = query.toLowerCase();

        final List<ReadingNote> filteredModelList = new ArrayList<>();

        for (ReadingNote model : pl) {

            final String text = model.getNota().toLowerCase();
            final String text2 = model.getTitle().toLowerCase();

            if (text.contains(query) || text2.contains(query)) {
                filteredModelList.add(model);
            }
        }

        return filteredModelList;
    }


    /**
     * Converts the display width from pixels to density-independent pixels for the adaptive banner
     * call; 720 px at density 2.0 gives 360.
     */
    private AdSize computeAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = (float) outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void requestAdOnce() {
        if (!adRequested) {
            adRequested = true;
            loadAd();
        }
    }

    /**
     * Unit and size must be set before the first loadAd and only once, which requestAdOnce
     * ensures.
     */
    private void loadAd() {
        AdSize adSize = computeAdSize();

        adView.setAdUnitId(getString(R.string.banner_versoes));
        adView.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }


    /**
     * The sig array is indexed with the same i, so it must have at least as many entries as the
     * names array. verses holds the 1-based position, so the first character gets 1.
     */
    private List<ReadingNote> buildItems(String[] apoPersonagens) {
        String[] apoPersonagensSig = getResources().getStringArray(R.array.apo_personagens_sig);
        items = new ArrayList<>();

        for (int i = 0; i < apoPersonagens.length; ++i) {
            ReadingNote item = new ReadingNote();

            item.verses = String.valueOf(i + 1);
            item.title = apoPersonagens[i];

            // Split on literal pipe characters; only with three or more parts does the first part
            // become the note, e.g. x|y|z gives x, while x|y leaves nota at its default.
            String[] parts = apoPersonagensSig[i].split("\\|");
            if (parts.length >= 3) {
                item.nota = parts[0];
            }

            items.add(item);
        }
            // The returned list is the same one kept in items, which the scroll listener, the
            // search filter and the collapse restore all use.
            return items;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters the full items list each time, not the previous result, so deleting characters
        // widens the match again.
        List<ReadingNote> models = filterItems(items, newText);
        adapter.setItems(models);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to the SearchView's default handling; filtering
        // already happens on every change.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BackupManager backupManager = new BackupManager(this);
        this.prefs = getSharedPreferences("Options", 0);
        this.prefs.edit();

        adsRemoved = prefs.getBoolean("compra_noads",false);

        mode = this.prefs.getInt("modo",0);
        // Theme before setContentView so the layout inflates with it.
        if (mode >=1) setTheme(ThemeHelper.themeFor(mode, Boolean.TRUE));

        setContentView(R.layout.activity_temas_main);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        characterList = (RecyclerView) findViewById(R.id.temasList);
        characterList.setHasFixedSize(true);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        characterList.setLayoutManager(layoutManager);

        // Shows the note of the topmost visible item, indexed into the full items list. A position
        // of -1 on an empty list throws and is ignored. letterView is assigned below, before any
        // scroll can happen.
        characterList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                try {
                    int position = layoutManager.findFirstVisibleItemPosition();
                    letterView.setText(items.get(position).getNota());
                }
                catch(Exception ignored){}
            }
        });

        getIntent().getExtras();

        String[] apoPersonagens = getResources().getStringArray(R.array.apo_personagens);

        adapter = new StudiesAdapter2(buildItems(apoPersonagens), getApplicationContext());

        characterList.setAdapter(adapter);
        letterView = (TextView) findViewById(R.id.letterFloat);
        floatButton = (FloatingActionButton)findViewById(R.id.floatButton);
        floatButton.setVisibility(View.GONE);
        letterView.setVisibility(View.GONE);
        setTitle(getString(R.string.apo_personagens));

        this.adContainer = findViewById(R.id.ad_view_container);

        if(!adsRemoved) {
            adView = new AdView(this);
            adContainer.addView(adView);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adContainer.setBackgroundColor(Color.BLACK);
                }
            });

            // Use addOnGlobalLayoutListener in order to the ad Size available.
            // Start loading the ad in the background.
            adContainer.getViewTreeObserver().addOnGlobalLayoutListener(this::requestAdOnce);
        }

        ProgressBar pb = findViewById(R.id.progressBarCenter);
        // The list comes from resources synchronously, so the center progress bar is hidden right
        // away.
        pb.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);


        getMenuInflater().inflate(R.menu.menu_temas_biblia, menu);

        // In dark mode every menu icon is tinted white; mutate() gives each drawable its own state
        // so the tint does not spread to other users of the same resource.
        if(ThemeHelper.isDarkMode(mode)){
            for(int i=0;i<menu.size();i++){
                Drawable drawable = menu.getItem(i).getIcon();
                if(drawable != null) {
                    drawable.mutate();
                    drawable.setColorFilter(androidx.core.content.ContextCompat.getColor(this,R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The action view can be null, in which case typing filters nothing; the expand listener
        // below is set either way.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if( searchView != null )
            searchView.setOnQueryTextListener(this);

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            // Called when SearchView is closing
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Hands the full list back to the adapter when the search closes.
                adapter.setItems(items);
                return true;
            }

            // Called when SearchView is opening
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the search view expand.
                return true;
            }
        });

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // adView is null when ads are removed.
        if (this.adView != null) {
            this.adView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (this.adView != null)
            this.adView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.adView != null)
            this.adView.resume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
