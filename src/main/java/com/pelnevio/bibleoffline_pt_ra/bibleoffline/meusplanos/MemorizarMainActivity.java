/*
 * Helps memorize a daily verse: the reference for a day of the year comes from the "verseswidget"
 * string array, the text from the "bible" table opened through BibleDatabaseHelper, and two
 * floating buttons mask more or fewer of its words with asterisks. A horizontal strip of 366 date
 * buttons calls showVerse for the chosen day. showVerse and the button handlers share verseWords
 * and hideLevel: showVerse resets hideLevel to 1 and fills verseWords, and each handler recomputes
 * the masked text from those two fields, so showVerse has to run before any press. Unless
 * "compra_noads" is set, an adaptive banner is created and requested once after the first layout
 * pass.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.meusplanos;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.ImageTextItem;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.bible.offline.data.db.helper.BibleDatabaseHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MemorizarMainActivity extends androidx.appcompat.app.AppCompatActivity {
    private SharedPreferences prefs;
    Integer mode;
    RecyclerView recyclerView;
    MemorizeDayAdapter adapter;
    String bibleVersion;
    /**
     * Current day of the year, 1 to 366, set from today's date and by the date buttons.
     */
    Integer day;
    private List<ImageTextItem> items;
    TextView verseText;
    /**
     * Full text shown, in the form "Book - chapter.verse: text".
     */
    String verseReference;
    String [] bookNames;
    BibleDatabaseHelper database;
    String chapter;
    String verse;
    /**
     * Words of verseReference, including the book name and the chapter.verse part, so those words
     * can be masked too.
     */
    String [] verseWords;
    FloatingActionButton fabPlus;
    FloatingActionButton fabMinus;
    /**
     * Controls how many words are masked: 1 shows the verse whole, the plus button doubles it up
     * to the word count and the minus button halves it down to 1.
     */
    int hideLevel;
    private com.google.android.gms.ads.AdView adView;
    private FrameLayout adContainer;
    /**
     * Set on the first global layout so the banner is requested only once.
     */
    private Boolean adLoaded = false;
    private Boolean noAds;

    /**
     * The global layout listener stays registered and runs on every layout pass; the flag turns
     * every call after the first into a no-op.
     */
    private void loadAdOnce() {
        if(!adLoaded) {
            adLoaded = true;
            loadAd();
        }
    }
    /**
     * The unit id and size have to be set on the AdView before loadAd is called.
     */
    private void loadAd() {

        AdSize adSize = getAdSize();
        adView.setAdUnitId(getString(R.string.banner_principal));
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);

        // Start loading the ad in the background.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * The width in dp is pixels divided by density, so 1080 px at density 2.625 gives 411 dp;
     * anchored adaptive sizes take their width in dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    /**
     * Splits on runs of whitespace; trailing empty pieces are dropped, but text that starts with
     * whitespace gives an empty first word.
     */
    protected String[] splitWords(String input) {
        return input.split("\\s+");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BackupManager backupManager = new BackupManager (this);

        prefs = getSharedPreferences ("Options", 0);
        prefs.edit();
        noAds = prefs.getBoolean ("compra_noads", false);
        mode = prefs.getInt ("modo", 0);
        bibleVersion = prefs.getString("versaob", getString(R.string.versaob));
        // Set before setContentView so the layout inflates with the chosen theme.
        if (mode >= 1) {
            int theme = ThemeHelper.themeFor(mode,true);
            setTheme (theme);
        }

        this.setContentView(R.layout.activity_memorizar_main);
        adContainer = findViewById(R.id.ad_view_container);
        // Without the purchase flag an AdView is added to the container; with it adView stays
        // null, which the lifecycle methods check.
        if(!noAds) {
            adView = new AdView(this);
            adContainer.addView(adView);
            // The container background turns black only once an ad has actually loaded.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {

                    // Call the base method first
                    super.onAdLoaded();
                    // Then do whatever we needed
                    adContainer.setBackgroundColor(Color.BLACK);
                }
            });

            ViewTreeObserver vto = adContainer.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(this::loadAdOnce);
        }

        setTitle(getString(R.string.memorizar));

        // Recyclerview and horizontal list adapter initialization
        recyclerView = (RecyclerView) findViewById(R.id.horizontal_recycler_view);
        items = buildMemorizeItems();
        adapter = new MemorizeDayAdapter(items, getApplication());
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(MemorizarMainActivity.this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(horizontalLayoutManager);
        recyclerView.setAdapter(adapter);

        Resources res = getResources();
        String[] devotionals= res.getStringArray(R.array.verseswidget);
        verseText= (TextView) findViewById(R.id.verseday);
        SimpleDateFormat dateFormat = new SimpleDateFormat("D");
        // "D" gives the day in the year, for example 32 for 1 February.
        day = Integer.valueOf(dateFormat.format(new Date()));
        // Must run before the buttons are used, since it fills verseWords and sets hideLevel to 1.
        showVerse(day);

        // Button i loads day i + 1, so position day - 1 holds this day's button.
        int selectedPosition = day -1;
        recyclerView.scrollToPosition(selectedPosition);
        fabPlus = (FloatingActionButton) findViewById(R.id.fabplus);
        fabMinus = (FloatingActionButton) findViewById(R.id.fabminus);

        fabPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int toColorHex = verseText.getCurrentTextColor();
                String hex = String.format("#%06X", (0xFFFFFF & toColorHex));

                // Doubling, capped at the word count: with 12 words, presses give levels 2, 4, 8
                // and then 12, steps 6, 3, 1 and 1, so words 0 and 6 are masked, then 0, 3, 6 and
                // 9, then every word. Indexes past the last word, such as 12, are added to the
                // list but match no word.
                hideLevel *= 2;
                if (hideLevel >= verseWords.length) {
                    hideLevel = verseWords.length ;
                }
                int hideRem = verseWords.length / hideLevel;
                List<Integer> toHideList = new ArrayList<>();
                // The step i + hideRem - 1 + 1 is simply i + hideRem, and the cap above keeps
                // hideRem at 1 or more.
                for (int i = 0; i <= verseWords.length; i = i + hideRem - 1 + 1) {
                    toHideList.add(i);
                }
                String theVerse = "";

                // Each masked word becomes as many asterisks as it has characters, and every word
                // is followed by one space.
                for (int i = 0; i < verseWords.length; i++) {
                    if (!toHideList.contains(i)) {
                        theVerse += verseWords[i] + " ";
                    } else {
                        String staredWord = "";
                        for (int ii = 0; ii < verseWords[i].length(); ii++) {
                            staredWord += "*";
                        }
                        theVerse += staredWord + " ";
                    }
                }
                // The rebuilt text goes through Html.fromHtml; API 24 and later use the flags
                // overload, older versions the one-argument form.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    verseText.setText(Html.fromHtml(theVerse, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    verseText.setText(Html.fromHtml(theVerse));
                }
            }
        });

        fabMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int toColorHex = verseText.getCurrentTextColor();
                String hex = String.format("#%06X", (0xFFFFFF & toColorHex));

                // Halving stops at 1, and at level 1 the loop below adds no index, so the verse is
                // shown in full. With 12 words at level 4 a press gives level 2, step 6, and masks
                // words 0 and 6, the same as the plus button at level 2.
                hideLevel /= 2;
                if (hideLevel <= 1) {
                    hideLevel = 1;
                }
                int hideRem = verseWords.length / hideLevel;
                List<Integer> toHideList = new ArrayList<>();
                // The i += hideRem - 1 inside the loop plus the loop's own i++ advance i by
                // hideRem.
                for (int i = 0; i <= verseWords.length; i++) {
                    if (hideLevel > 1) {
                        toHideList.add(i);
                        i += hideRem-1;
                    }
                }
                String theVerse = "";

                for (int i = 0; i < verseWords.length; i++) {
                    if (!toHideList.contains(i)) {
                        theVerse += verseWords[i] + " ";
                    } else {
                        String staredWord = "";
                        for (int ii = 0; ii < verseWords[i].length(); ii++) {
                            staredWord += "*";
                        }
                        theVerse += staredWord + " ";
                    }
                }
                // Uses the one-argument fromHtml on every API level.
                verseText.setText(Html.fromHtml(theVerse));
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(null!=adView) {
            adView.destroy();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        if(null!=adView) {
            adView.pause();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if(null!=adView) {
            adView.resume();
        }
    }



    /**
     * Opens the database on every call through createDatabase and openDatabase; an IOException
     * from the first becomes an Error, while an SQLException from the second is rethrown. A day
     * beyond the array length is shifted back once, so with a 365-entry array day 366 reads entry
     * 1.
     */
    public void showVerse(Integer day){
        database = new BibleDatabaseHelper(getApplicationContext());
        bookNames = ThemeHelper.bookNames(bibleVersion,getApplicationContext());
        try {
            database.createDatabase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }
        try {
            database.openDatabase();
        }catch(SQLException sqle){
            throw sqle;
        }

        Resources res = getResources();
        String[] devotionals= res.getStringArray(R.array.verseswidget);
        // days past the end of the list wrap around to its start
        if(day > devotionals.length){
            day = day - devotionals.length;
        }
        // Each entry is "book|chapter|verse"; the pipe is escaped because split takes a regular
        // expression, and separated[0] to separated[2] feed the query.
        String refereceVerseDays = devotionals[day -1];
        String[] separated = refereceVerseDays.split("\\|"); // this is the delimiter
        Cursor cursor = null;
        try {
            SQLiteDatabase db = database.getWritableDatabase();
            // The three values are joined into the WHERE text in single quotes; when no row
            // matches, moveToPosition fails and getString throws, which the catch below handles.
            cursor= db.query( "bible", new String[]{ "livro", "capitulo", "versiculo", "texto"},  "livro"+" = '"+separated[0]+"' and "+ "capitulo"+" = '"+separated[1]+"' and "+ "versiculo"+" = '"+separated[2]+"'", null, null, null,null);
            cursor.moveToPosition(0);


            String livro = cursor.getString(0);
            String book = null;
            // The book code from column 0 is mapped by ThemeHelper.bookIndex to a position in
            // bookNames, which holds the names for the chosen Bible version.
            book = bookNames[ThemeHelper.bookIndex(cursor.getString(0))];
            chapter =  cursor.getString(1);
            verse =  cursor.getString(2);
            // The text gets U+FFFD replaced with "à", "{~}" removed and whatever lies between <n>
            // and </n> emptied before Html.fromHtml turns it into plain text.
            String texto = ""+ Html.fromHtml(cursor.getString(3).replace("\ufffd","\u00E0").replace("{~}","").replaceAll("(?<=<n>).*?(?=</n>)",""));
            verseReference = book+" - "+ chapter +"."+ verse +": "+texto;
            verseWords = splitWords(verseReference);
            int cnt = verseWords.length;
            verseText.setText(verseReference);
            // Every newly loaded verse starts unmasked.
            hideLevel = 1;
        }catch(Exception e){
            // If the lookup fails before any verse was loaded, the words come from the TextView's
            // current text so the buttons still have input; later failures keep the previous
            // verse's words and text.
            if (verseWords == null) {
                verseWords = splitWords(verseText.getText().toString());
                hideLevel = 1;
            }
        }finally {
            // Cursor and database are closed on every path, success or failure.
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }

    }
    /**
     * Builds 366 entries, one per possible day of a leap year; the adapter below uses only the
     * list size and positions, never the item fields.
     */
    public List<ImageTextItem> buildMemorizeItems() {

        ImageTextItem ImageTextItem;
        List<ImageTextItem> devotionalItems = new ArrayList<ImageTextItem>();
        Boolean TRUE = true;


        // Initialize item 1
        int imonth = 1;
        String x = "" + imonth;
        ImageTextItem = new ImageTextItem(imonth, x, TRUE , x + ".jpg");
        devotionalItems.add(ImageTextItem);

        for(int i = 2 ; i <= 366; i++) {
            String y = "" + i;
            ImageTextItem = new ImageTextItem(1,y,  TRUE, y  + ".jpg");
            devotionalItems.add(ImageTextItem);
        }

        return devotionalItems;
    }
    // Adapter Class
    public class MemorizeDayAdapter extends RecyclerView.Adapter<MemorizeDayAdapter.MemorizeDayViewHolder> {
        List<ImageTextItem> items = Collections.emptyList();

        public MemorizeDayAdapter(List<ImageTextItem> horizontalList, Context context) {

            items = horizontalList;

        }


        // Called by RecyclerView to display the data at the specified position.
        @Override
        public void onBindViewHolder(final MemorizeDayViewHolder beerViewHolder, final int i) {
            try {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.MONTH, 0);

                Date date = cal.getTime();
                Date datedeyear = ThemeHelper.addDays(date,i);
                String asString = new SimpleDateFormat(" MMM dd").format(datedeyear);
                beerViewHolder.button.setText(asString);

            }catch(Exception e){
            }
            beerViewHolder.button.bringToFront();
            beerViewHolder.button.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            // Tapping sets day to i + 1 and reloads the verse, which also resets
                            // the masking to level 1.
                            day = i + 1;
                            showVerse(day);

                        }
                    });
        }

        @Override
        public MemorizeDayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.vertical_menu_memorizar, parent, false);
            MemorizeDayViewHolder viewHolder = new MemorizeDayViewHolder(view);
            return viewHolder;
        }


        // Total number of horizontal items
        @Override
        public int getItemCount() {
            return items.size();
        }

        // This class represents each row of the horizontal RecyclerView
        public class MemorizeDayViewHolder extends RecyclerView.ViewHolder {

            Button button;

            public MemorizeDayViewHolder(View itemView) {
                super(itemView);
                // The view with id txtview is cast to Button here.
                button = (Button) itemView.findViewById(R.id.txtview);
            }
        }
    }

}
