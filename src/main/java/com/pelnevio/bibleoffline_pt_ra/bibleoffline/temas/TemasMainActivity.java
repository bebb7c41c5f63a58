/*
 * Lists Bible themes from a string-array resource (the women's list when the intent's "mulheres"
 * extra is true). The entries are sorted alphabetically and turned into items holding a title, its
 * uppercase first letter and the theme's references. A letter index of first positions lets the
 * floating button jump through the list, and a scroll listener shows the first visible item's
 * letter in a floating label. Searching filters by letter or title; the adapter, shownItems and
 * the letter index are kept in step, and closing the search restores the full list. Unless ads
 * were bought off, a banner is requested once after the first layout pass.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.temas;

import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.NotesAdapter2;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.model.ReadingNote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TemasMainActivity extends AppCompatActivity implements SearchView.OnQueryTextListener  {

    Integer mode;
    private SharedPreferences prefs;
    TextView letterFloat;
    FloatingActionButton floatButton;
    private NotesAdapter2 adapter;
    /**
     * Full list built once in onCreate; every search filters from it.
     */
    private List<ReadingNote> items;
    /**
     * List the adapter currently shows; the scroll label reads positions from it, so it must
     * change whenever the adapter's items do.
     */
    private List<ReadingNote> shownItems;
    /**
     * letters and letterPositions are parallel: entry k holds a first letter and the index of its
     * first item in the shown list.
     */
    ArrayList<String> letters;
    ArrayList<Integer> letterPositions;
    RecyclerView list;
    Boolean noAds;
    private AdView adView;
    private FrameLayout adContainer;
    private Boolean adRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Backup setting
        BackupManager backupManager = new BackupManager(this);
        prefs = getSharedPreferences("Options", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        //Ads Options
        noAds = prefs.getBoolean("compra_noads", false);
        //End Ads
        mode = prefs.getInt("modo",0);
        // Any mode above 0 sets a ThemeHelper theme, which must happen before setContentView
        // inflates the layout.
        if(mode >= 1)
        {
            int themeId = ThemeHelper.themeFor(mode, true);
            setTheme(themeId);
        }

        setContentView(R.layout.activity_temas_main);

        //Ads
        adContainer = findViewById(R.id.ad_view_container);
        //Ads
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Obtain a reference to the recycler view.
        list = findViewById(R.id.temasList);

        // Improve performance because changes in content do not
        // change the child layout size in the recycler view
        list.setHasFixedSize(true);

        // Use a linear layout manager to organize the cards in
        // the recycler view vertically.........Defines the recyclerview as vertical
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(RecyclerView.VERTICAL);
        list.setLayoutManager(llm);

        // Each scroll shows the first visible item's letter. With no visible item the position is
        // -1, get throws, and the exception is ignored.
        list.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(
                            RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        try {
                            int firstVisibleItemPosition =
                                    llm.findFirstVisibleItemPosition();
                            letterFloat.setText(shownItems
                                    .get(firstVisibleItemPosition).getNota());
                        } catch (Exception exception) {}
                    }
                }
        );

        String[] versets = null;
        Bundle extras = getIntent().getExtras();
        Boolean isWoman = false;
        if (extras != null)
        {
            // Without extras, the general theme list is used.
            isWoman = extras.getBoolean("mulheres", false);
        }
        if (isWoman) {
            versets = getResources().getStringArray(R.array.array_temas_mulher);
        } else {
            versets = getResources().getStringArray(R.array.array_temas);
        }
        // Sorting by the whole entry string puts entries with the same first character next to
        // each other, which buildItems relies on to record each run of a letter once.
        Arrays.sort(versets);

        // These lists must exist before buildItems, which appends to them.
        letters = new ArrayList<>();
        letterPositions = new ArrayList<>();

        // buildItems also sets items, so shownItems starts as that same full list.
        adapter = new NotesAdapter2(buildItems(versets), getApplicationContext());
        list.setAdapter(adapter);
        shownItems = items;

        letterFloat = findViewById(R.id.letterFloat);
        floatButton = findViewById(R.id.floatButton);
        // The floating button opens the letter index dialog.
        floatButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showIndexDialog();
                    }
                }
        );

        this.setTitle(getString(R.string.tema_menu));
        //Ads
        if(!noAds){
            adView = new AdView(this);
            adContainer.addView(adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Executo sempre que um novo anúncio é carregado.
                    super.onAdLoaded();
                    adContainer.setBackgroundColor(Color.BLACK);
                }

            });
            //Esperar o layout estar pronto para saber o tamanho
            adContainer.getViewTreeObserver().addOnGlobalLayoutListener(this::requestAdOnce);
        }
        //End Ads
        ProgressBar progress = findViewById(R.id.progressBarCenter);
        // The list is built synchronously above, so the progress bar can be hidden at the end of
        // onCreate.
        progress.setVisibility(View.GONE);

    }

    /**
     * Shows the current letters; picking entry k scrolls so the item at letterPositions[k] sits at
     * the top with zero offset. For example, "B" with position 2 brings the third item to the top.
     */
    private void showIndexDialog() {
        Log.v("Temas",letters.toString());
        Log.v("Temas",letterPositions.toString());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ArrayAdapter<String> indexAdapter = new ArrayAdapter<>(
                this, android.R.layout.select_dialog_item, letters);

        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(indexAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((LinearLayoutManager) list.getLayoutManager())
                        .scrollToPositionWithOffset(
                                letterPositions.get(which), 0);

            }
        });
        builder.show();
    }

    /**
     * Each entry is split on "|": field 0 is the title, field 1 is skipped, and fields from 2 on
     * are joined with "@", the form TemasInsideActivity splits its "verses" extra on.
     * "Amor|x|B_1_1|B_2_3-4" gives verses "B_1_1@B_2_3-4" and letter "A". Entries without "|" are
     * still added, with no fields set.
     */
    private List<ReadingNote> buildItems( String [] verses) {
        items = new ArrayList<>();
        String lastLetter="";
        for (int i= 0; i < verses.length; i++) {
            ReadingNote item = new ReadingNote();
            String values[] = verses[i].split("\\|");
            if (values.length >= 2) {
                String verseArray = "";
                for( int j = 2; j < values.length; j ++ ) {
                    if (j == 2) {
                        verseArray = values[j];
                    } else {
                        verseArray = verseArray + "@" + values[j];
                    }
                }
                item.verses = verseArray;
                item.title = values[0];
                item.nota = String.valueOf(values[0].charAt(0)).toUpperCase();
                // A letter is recorded at index i only when it differs from the previous entry's
                // letter: titles "Amor", "Anjos", "Batismo" give letters [A, B] and positions [0,
                // 2].
                if (!item.nota.contentEquals(lastLetter)) {
                    letters.add(item.nota);
                    letterPositions.add(i);
                    lastLetter = item.nota;

                }
            }
            items.add(item);
        }
        return items;
    }
    /**
     * Rebuilds the index for the shown list, so positions point into the filtered results the
     * adapter displays; items with no letter are skipped.
     */
    private void indexLetters(List<ReadingNote> shown) {
        letters.clear();
        letterPositions.clear();
        String lastLetter = "";
        for (int i = 0; i < shown.size(); i++) {
            String nota = shown.get(i).getNota();
            if (nota != null && !nota.contentEquals(lastLetter)) {
                letters.add(nota);
                letterPositions.add(i);
                lastLetter = nota;
            }
        }
    }
    //Search
    private List<ReadingNote> filterItems(List<ReadingNote> items, String query) {
        // Case-insensitive substring match on the first letter or the title; an empty query keeps
        // every item.
        query = query.toLowerCase();

        final List<ReadingNote> filtered = new ArrayList<>();
        for (ReadingNote model : items) {
            final String text = model.getNota().toLowerCase();
            final String title = model.getTitle().toLowerCase();
            if (text.contains(query) || title.contains(query)) {
                filtered.add(model);
            }

        }
        return filtered;
    }
    //Ads
    private AdSize computeAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Converts the screen width to density-independent pixels, truncated: 1440 px at density
        // 3.5 gives 411 dp.
        int adWidth = (int) (widthPixels / density);

// Solicitar ao objeto AdSize um anúncio de tamanho igual ao da largura da tela
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    //Ads
    private void requestAdOnce() {
        // The global layout listener stays registered, so only its first call loads the banner.
        if (!adRequested) {
            adRequested = true;
            loadBannerAd();
        }
    }

    private void loadBannerAd() {
        AdSize adSize = computeAdSize();
// Setar o ID do anúncio, isso pode ser feito também via xml
        adView.setAdUnitId(getString(R.string.banner_versoes));
// Setar o tamanho através do método setAdSize
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
    //End Ads

    @Override
    public boolean onQueryTextChange(String newText) {
        // The adapter, shownItems and the letter index are updated together, so the scroll label
        // and the index dialog refer to the list on screen.
        final List<ReadingNote> filteredModelList = filterItems(items, newText);
        adapter.setItems(filteredModelList);
        shownItems = filteredModelList;
        indexLetters(filteredModelList);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        //Fistly we need to have the theme info to know which icon's version will be used
        // dark or not dark

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_temas_biblia, menu);
        if (ThemeHelper.isDarkMode(mode)) {
            for (int i = 0; i < menu.size(); i++) {
                Drawable drawable = menu.getItem(i).getIcon();
                if (drawable != null) {
                    drawable.mutate();
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
        // Associate searchable configuration with the SearchView
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
        }
        MenuItemCompat
                .setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Restore the full list when the search is closed
                        adapter.setItems(items);
                        // shownItems and the letter index go back to the full list too, keeping
                        // the scroll label and the dialog positions right.
                        shownItems = items;
                        indexLetters(items);
                        return true; // Return true to collapse action view

                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Expanding needs no extra work; the list changes only as the query text
                        // changes.
                        return true; // Return true to expand action view
                    }

                });
        return true;
    }
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Here u can get the value "query" which is entered in the search box.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //Ads
        if (adView != null) {
            // Releases the banner when the activity is destroyed.
            adView.destroy();
        }
    }

    //Clique no menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }
    //Fim do clique no menu
    /**
     * Called when leaving the activity
     */
    @Override
    public void onPause() {
        super.onPause();
        // Pauses the banner while the activity is not in the foreground; onResume restarts it.
        if (adView != null) { adView.pause(); }
    }

    /** Called when returning to the activity */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) { adView.resume(); }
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
