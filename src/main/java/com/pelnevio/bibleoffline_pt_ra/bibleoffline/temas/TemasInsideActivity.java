/*
 * Shows the verses of one Bible theme. The theme word and an "@"-separated list of references come
 * from the launching intent, each reference's text is read from the bible database, and the
 * results are shown as cards titled with book, chapter and verse. The "Options" preferences supply
 * the version, the theme mode and whether references are sorted; the order menu item flips that
 * stored flag and rebuilds the whole list through loadVerses. Typing in the search view filters
 * the built items by text or title. Unless the no-ads purchase flag is set, a banner is requested
 * once after the first layout pass and follows the activity's pause, resume and destroy.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.temas;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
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
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.NoteItem;
import com.pelnevio.bibleoffline_pt_ra.android.resources.NotesAdapter3;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.bible.offline.data.db.helper.BibleDatabaseHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TemasInsideActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

/**
 * Cursor of the most recent getVerseText query; that method closes it on success, so it is not
 * meant to be read afterwards.
 */
Cursor cursor;
Integer mode;
private SharedPreferences prefs;
private SharedPreferences.Editor prefsEditor;
private BackupManager backupManager;
/**
 * books, chapters, startVerses, endVerses and verseTexts are parallel arrays indexed by reference
 * position: loadVerses fills them together and buildItems reads them at the same index.
 */
String[] books;
String[] bookNames;
Integer[] chapters;
Integer[] startVerses;
String versionId;
BibleDatabaseHelper dbHelper;
private NotesAdapter3 adapter;
private List<NoteItem> items;

String word;
Integer[] endVerses;
String[] verseTexts;
Boolean noAds;
Boolean reorder;
private FirebaseAnalytics analytics;
private AdView adView;
private FrameLayout adContainer;
/**
 * Guards requestAdOnce, because the global layout listener stays registered and fires on every
 * layout pass.
 */
private Boolean adRequested = false;
/**
 * When true, buildItems gives every card an empty title.
 */
Boolean noResults = false;

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    //Backup setting
    backupManager = new BackupManager(this);
    prefs = getSharedPreferences("Options", MODE_PRIVATE);
    prefsEditor = prefs.edit();
    // The version id picks the localized book names and is also sent with the analytics event.
    versionId = prefs.getString("versaob", getString(R.string.versaob));
    bookNames = ThemeHelper.bookNames(versionId, this);

    // Mode 0 keeps the default theme; any higher value selects a ThemeHelper theme before the
    // layout is inflated.
    mode = prefs.getInt("modo",0);
    reorder = prefs.getBoolean("reorder_temas",false);

//Ads
    //Ads Options
    noAds = prefs.getBoolean("compra_noads", false);
    //End Ads

    if(mode >= 1)
    {
        int themeId = ThemeHelper.themeFor(mode, true);
        // setTheme has to run before setContentView so the inflated views pick up the theme.
        setTheme(themeId);
    }
    //Setting options based on mode

    setContentView(R.layout.activity_temas_inside);

    // The up arrow is handled in onOptionsItemSelected as a back press.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    //Ads
    adContainer = findViewById(R.id.ad_view_container);
    // When ads are off, adView stays null, which the pause, resume and destroy handlers check for.
    if(!noAds){
        adView = new AdView(this);
        adContainer.addView(adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Executo sempre que um novo anúncio é carregado.
                super.onAdLoaded();
                // The container turns black only once an ad has actually loaded.
                adContainer.setBackgroundColor(Color.BLACK);
            }

        });
        //Esperar o layout estar pronto para saber o tamanho
        adContainer.getViewTreeObserver().addOnGlobalLayoutListener(this::requestAdOnce);
    }
    //End Ads
    loadVerses(reorder);

}

/**
 * Entries of the "verses" extra have the form book_chapter_verse or book_chapter_start-end:
 * "B_3_16-18" gives book B, chapter 3, start 16, end 18, and "B_3_16" gives start and end 16. Each
 * call rebuilds every array and a new adapter, so toggleOrder can simply call it again.
 */
private void loadVerses(Boolean sort)
{
Bundle extras = getIntent().getExtras();
// Without extras nothing is loaded and the list stays empty.
if (extras != null)
{
    // Any exception in this block, such as a missing "verses" extra or a malformed entry failing
    // Integer.valueOf, is caught and ignored, leaving whatever list was shown before.
    try{
        word = extras.getString("palavra");
        String verses = extras.getString("verses");

        setTitle(word);

        // Obtaining an instance of Firebase Analytics
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("word", word);
        bundle.putString("versionsid", versionId);

        // One "biblethemes" event is logged on every load, including reloads from toggleOrder.
        analytics.logEvent("biblethemes", bundle);

        String verseArray[] = verses.split("@");
        int totalVerses = verseArray.length;
        for( int i = 0; i < verseArray.length; i ++ ){
            String values = verseArray[i];
            Log.v("Temas", values);
        }
        // Sorting compares the raw entry strings, so the order is by book code and then by chapter
        // as text: "B_10_1" comes before "B_2_1". When sort is false the extra's order is kept.
        if (sort) {Arrays.sort(verseArray);}
        verseTexts = new String[totalVerses];

        books = new String[totalVerses];
        chapters = new Integer[totalVerses];
        startVerses = new Integer[totalVerses];
        endVerses = new Integer[totalVerses];
        for( int i = 0; i < verseArray.length; i ++ ){
            String values[] = verseArray[i].split("_");
            books[i] = values[0];
            chapters[i] = Integer.valueOf(values[1]);
            String verseNumbers[] = values[2].split("-");
            startVerses[i] = Integer.valueOf(verseNumbers[0]);
            // A reference with no dash gets an end equal to its start, so a single verse is a
            // one-verse range.
            if (verseNumbers.length >= 2) { endVerses[i] = Integer.valueOf(verseNumbers[1]);
            } else {
                endVerses[i] = Integer.valueOf(verseNumbers[0]);
            }
            // Each reference opens and closes the database separately inside getVerseText.
            verseTexts[i] = getVerseText(books[i], chapters[i], startVerses[i], endVerses[i]);
        }

        RecyclerView rv = findViewById(R.id.cardList);
        rv.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(RecyclerView.VERTICAL);
        rv.setLayoutManager(llm);

        if (verseTexts == null) {
            noResults = true;
            verseTexts = new String[1];
            verseTexts[0] = getString(R.string.resultado2);
        }
        // buildItems also stores the full list in items, which onQueryTextChange filters from.
        adapter = new NotesAdapter3(buildItems(verseTexts), this);
        rv.setAdapter(adapter);
    } catch (Exception exception) {}
        }
    }
//Ads
private void requestAdOnce() {
    // Only the first call loads the banner; later layout passes return at once.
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

    private void toggleOrder() {
        // The current order is read back from preferences, flipped and saved with apply, which
        // writes in the background. A stored true becomes false and reloads in the extra's order;
        // false becomes true and reloads sorted.
        reorder = prefs.getBoolean("reorder_temas",false);
        if (reorder) {
            prefsEditor.putBoolean("reorder_temas",false);
            prefsEditor.apply();
            // Tells the backup service the preferences changed, so the new order can go into the
            // next backup.
            backupManager.dataChanged();
            Snackbar.make(findViewById(R.id.main_temas), getString(R.string.order_temas_relevancia), Snackbar.LENGTH_LONG).show();
            loadVerses(false);

        } else {
            prefsEditor.putBoolean("reorder_temas",true);
            prefsEditor.apply();
            backupManager.dataChanged();
            Snackbar.make(findViewById(R.id.main_temas), getString(R.string.order_temas_livro), Snackbar.LENGTH_LONG).show();
            loadVerses(true);
        }
    }

    /**
     * The title is the localized book name, chapter and start verse, with "-end" added only when
     * end is greater than start: chapter 3, verses 16 to 18 gives "name 3:16-18", while 16 to 16
     * gives "name 3:16". book, chapter and verse on each item keep the start of the reference.
     */
    private List<NoteItem> buildItems(String[] verses) {
        items = new ArrayList<>();
        for (int i= 0; i < verses.length; i++) {
            NoteItem item = new NoteItem();
            item.text = verses[i];
            if (noResults) {
            item.title = "";
            } else {
                if (endVerses[i] > startVerses[i]) {
                    item.title = bookNames[ThemeHelper.bookIndex(books[i])] + " " + chapters[i] + ":" + startVerses[i] + "-" + endVerses[i];
                } else {
                    item.title = bookNames[ThemeHelper.bookIndex(books[i])] + " " + chapters[i] + ":" + startVerses[i];
                }
            }
            item.book = ThemeHelper.bookIndex(books[i]);
            item.chapter = chapters[i];
            item.verse = startVerses[i];
            items.add(item);
        }
        return items;
    }
    //Search
    private List<NoteItem> filterItems(List<NoteItem> items, String query) {
        // Matching is a case-insensitive substring test on text or title; an empty query matches
        // every item, and a null list gives an empty result.
        query = query.toLowerCase();

        final List<NoteItem> filtered = new ArrayList<>();
        // An exception, such as a null text or title, stops the scan and returns the matches found
        // so far.
        try {
            if (items != null) {
                for (NoteItem model : items) {
                    final String text = model.getText().toLowerCase();
                    final String title = model.getTitle().toLowerCase();
                    if (text.contains(query) || title.contains(query)) {
                        filtered.add(model);
                    }
                }
            }
        } catch (Exception exception) {}
        return filtered;
    }
    //Ads
    private AdSize computeAdSize() {
        // The banner width is the screen width in density-independent pixels, truncated: 1080 px
        // at density 2.625 gives 411 dp.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);

// Solicitar ao objeto AdSize um anúncio de tamanho igual ao da largura da tela
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    //End Ads
//Colocar o texto do versículo
public String getVerseText(String book, Integer chapterId, Integer verseStart, Integer verseEnd) {
    // Joins verses verseStart to verseEnd of one chapter with spaces, leaving a trailing space;
    // returns an empty string when no row matches or the query fails.
    String versetext = "";
    dbHelper = new BibleDatabaseHelper(this);
    try {
        dbHelper.createDatabase();
    } catch (IOException ioe) {
        // If createDatabase throws IOException, it is rethrown as an Error, ending the load
        // instead of returning empty text.
        throw new Error("Unable to create database");
    }

    try {
        dbHelper.openDatabase();

    } catch (SQLException sqle) {

        throw sqle;

    }

    try {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The ORDER BY clause rides inside the selection string because the orderBy argument is
        // null, so rows arrive from the highest verse down. The column list is one string, and
        // column 0 is the text.
        cursor = db.query("bible", new String[]{"texto, versiculo"}, "livro = ? and capitulo = ? and versiculo >= ? and versiculo <= ? ORDER by versiculo DESC", new String[]{book, String.valueOf(chapterId), String.valueOf(verseStart), String.valueOf(verseEnd)}, null, null, null);

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            // Prepending rows that arrive in descending order rebuilds ascending order: rows 18,
            // 17, 16 give "t16 t17 t18 ". Each Unicode replacement character is turned into "à".
            versetext = cursor.getString(0).replace("\uFFFD", "à") + " " + versetext;
        }
        cursor.close();

    } catch (Exception ex) {

    }
    // The helper is closed on every call that reaches here, so each reference reopens it.
    dbHelper.close();
    return versetext;
}
//Fim do texto do versículo
@Override
public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    //Fistly we need to have the theme info to know which icon's version will be used

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_temas_biblia_order, menu);
    // In dark mode each icon is tinted white; mutate keeps the tint from reaching other users of
    // the same drawable.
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
    // Registers this activity for query changes; if the item has no SearchView, filtering never
    // runs.
    SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
    if (searchView != null) {
        searchView.setOnQueryTextListener(this);
    }
    // Both callbacks return true, so the action view is allowed to expand and collapse.
    MenuItemCompat
            .setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    return true; // Return true to collapse action view

                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true; // Return true to expand action view
                }

            });
    return true;
}

@Override
public boolean onQueryTextChange(String newText) {
    // Filters from the full items list each time rather than from the previous result, so deleting
    // characters widens the list again. If no adapter was created, the exception is ignored.
    try {
        final List<NoteItem> filteredModelList = filterItems(items, newText);
        adapter.setNotes(filteredModelList);
    } catch (Exception exception) {}
    return true;
}
@Override
public boolean onQueryTextSubmit(String query) {
// Here u can get the value "query" which is entered in the search box.
    return false;
}

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

//Clique no menu

@Override
public boolean onOptionsItemSelected(MenuItem item) {

    // After toggling, the order item falls through to the superclass call, while the home arrow
    // consumes the event.
    switch (item.getItemId()) {
        case R.id.action_order:
            toggleOrder();
            break;
        case android.R.id.home:
            onBackPressed();
            return true;

    }
    return super.onOptionsItemSelected(item);
}
//Fim do clique no menu
    @Override
    public void onDestroy() {
    super.onDestroy();
        //Ads
        if (adView != null) {
            // Releases the banner when the activity is destroyed.
            adView.destroy();
        }
}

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
    //End Ads
}
