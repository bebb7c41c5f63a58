/*
 * Screen for a day-by-day reading plan: it applies the saved theme, shows an optional adaptive
 * banner ad, loads a header image and fills a tabbed pager with one fragment per day. The number
 * of days comes from a single Firebase Realtime Database read; when it arrives, tabs are added,
 * the pager jumps to today's index and the progress bar hides. The day-of-year index is computed
 * in onCreate before setupTabs starts that read, so the callback can use it. Menu actions show a
 * rights notice or act as Back, and the ad view follows the activity's pause, resume and destroy.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.talmidim;

import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.pelnevio.bibleoffline_pt_ra.android.resources.TabPagerAdapter;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.tappx.sdk.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TalmidimActivityAnimation extends AppCompatActivity {


    /* Global objects and default variables */
    String planCode;
    /**
     * Preferences file "Options", read here for the theme mode and the no-ads purchase flag.
     */
    private SharedPreferences prefs;

    Toolbar toolbar;
    CollapsingToolbarLayout collapsingToolbar;

    /* Analytics */
    private FirebaseAnalytics mFirebaseAnalytics;

    /* Firebase */
    private DatabaseReference dbRef;

    /* Tabs */
    ViewPager viewPager;
    TabLayout tabLayout;
    /**
     * selectedTab records the last tab the user picked; dayOfYear is the zero-based pager index
     * opened once the day count loads, kept within 0..364.
     */
    int selectedTab, dayOfYear;

    /* Loading bar */
    ProgressBar progressBar;

    /* Mode */
    Integer mode;
    /**
     * True when the "compra_noads" flag is set; then no AdView is created and adView stays null.
     */
    Boolean adsRemoved;

    /* Loading Ad (Banner) */
    private FrameLayout adContainer;
    private AdView adView;
    /**
     * Guards loadAdOnce: the layout listener can fire many times, but the ad is requested only on
     * the first.
     */
    private Boolean adLoadRequested = Boolean.FALSE;

    //
    //
    //  Tabs
    //
    //
    private void setupTabs(){
        // Binds tabs to the pager before any pages exist; setupPages starts the asynchronous count
        // read, whose callback binds them again after fragments are added. The toolbar becomes the
        // support action bar here, which setupToolbar relies on.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        viewPager = (ViewPager) findViewById(com.pelnevio.bibleoffline_pt_kja.R.id.tabanim_viewpager);
        setupPages(viewPager);
        tabLayout = (TabLayout) findViewById(com.pelnevio.bibleoffline_pt_kja.R.id.tabanim_tabs);
        tabLayout.setupWithViewPager(viewPager);
        setSupportActionBar(toolbar);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only stores the position; no page change or reload is triggered here.
                selectedTab = tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });
    }
    /**
     * Called from a global layout listener that is never removed, so the flag limits the ad
     * request to a single call.
     */
    private void loadAdOnce() {
        if (!adLoadRequested) {
            adLoadRequested = Boolean.TRUE;
            loadAd();
        }
    }
    /**
     * Unit id and size must be set on the AdView before loadAd; the size comes from getAdSize for
     * the current screen width.
     */
    private void loadAd() {
        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        adView.setAdUnitId(getString(com.pelnevio.bibleoffline_pt_kja.R.string.banner_versoes));
        adView.setAdSize(adSize);

        AdRequest adRequest =
                new AdRequest.Builder().build();



        // Start loading the ad in the background.
        adView.loadAd(adRequest);

    }
    private void setupPages(final ViewPager viewPager){
        // The adapter starts empty; fragments are appended only inside the database callback, so
        // until then the pager has no pages and the progress bar stays visible.
        final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

            // Importa do Firebase o total de dias
            dbRef = FirebaseDatabase.getInstance("https://plans-database.example/").getReference();

            // Single read of talmidim/total, which is expected to hold the day count as an
            // integer.
            dbRef.child("talmidim").child("total").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    try{
                        progressBar.setVisibility(View.GONE);
                    } catch (Exception e1){
                    }
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A missing or null value skips page creation entirely and leaves the progress
                    // bar showing.
                    Integer total = dataSnapshot.getValue(Integer.class);
                    if (total != null) {
                        // Days are numbered from 1; tab titles use %02d, which only pads, so day 7
                        // gives "07" and day 120 gives "120".
                        for (int count = 1; count <= total; count++) {
                            Log.v("Entrei ", String.format(Locale.ENGLISH, "%02d", count));
                            adapter.addFragment(com.pelnevio.bibleoffline_pt_ra.bibleoffline.talmidim.TalmidimFragment.newInstance(planCode, count), String.format(Locale.ENGLISH, "%02d", count));
                        }
                        // notifyDataSetChanged comes before the second setupWithViewPager so the
                        // tab layout rebuilds its tabs from the now filled adapter.
                        adapter.notifyDataSetChanged();
                        tabLayout.setupWithViewPager(viewPager);
                        try{
                            // Opens today's page; since dayOfYear is zero-based, on 1 February it
                            // is 31, which is the page titled "32".
                            viewPager.setCurrentItem(dayOfYear);
                            progressBar.setVisibility(View.GONE);
                        }catch (Exception e1){

                        }


                    }
                }
            });

    }   


    /**
     * Converts the screen width from pixels to density-independent pixels, the unit the adaptive
     * banner API takes; for example 1080 px at density 2.625 gives 411 dp after the cast
     * truncates. The SDK then picks the banner height for the current orientation.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);



        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    //
    //
    //  Setup UI
    //
    //
    private void setupToolbar(){

        // getSupportActionBar returns the toolbar here only because setupTabs already called
        // setSupportActionBar, so setupTabs must run first.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

      CoordinatorLayout rootLayout = (CoordinatorLayout) findViewById(com.pelnevio.bibleoffline_pt_kja.R.id.rootLayout);
        final SharedPreferences shpreferences = getSharedPreferences("pref", MODE_PRIVATE);
        float fontSize = shpreferences.getFloat("tamanhotexto", 18.0f);

        collapsingToolbar = (CollapsingToolbarLayout)findViewById(com.pelnevio.bibleoffline_pt_kja.R.id.collapsingToolbarLayout);
        collapsingToolbar.setTitle(".");

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(com.pelnevio.bibleoffline_pt_kja.R.id.appBarLayout);

        //Alterações no status bar
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        //Mantém o teclado oculto ao abrir a tela
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BackupManager bm = new BackupManager(this);
        // Purchase flag and theme mode are read before any view exists, since both the theme and
        // the ad decision depend on them.
        prefs = getSharedPreferences("Options", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        adsRemoved = prefs.getBoolean("compra_noads", false);
        mode = prefs.getInt("modo", 0);
        int upPlan = prefs.getInt("pushplanoF", 0);

        // setTheme has to precede setContentView to affect the inflated views; mode 0 keeps the
        // manifest theme.
        if (mode >= 1) {
            setTheme(ThemeHelper.themeFor(mode, false));
        }

        setContentView(com.pelnevio.bibleoffline_pt_kja.R.layout.talmidimaanimation);

        // Load an ad into the AdMob banner view.
        adContainer = (FrameLayout) findViewById(com.pelnevio.bibleoffline_pt_kja.R.id.ad_view_container);

        // The ad view is created only without the no-ads purchase; otherwise the container stays
        // empty.
        if (!adsRemoved) {
            adView = new AdView(this);
            adContainer.addView(adView);
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The container turns black only once an ad has actually loaded.
                    adContainer.setBackgroundColor(Color.BLACK);
                }
            });
            ViewTreeObserver vto = adContainer.getViewTreeObserver();
            // Each layout pass calls loadAdOnce, and only the first one issues the ad request.
            vto.addOnGlobalLayoutListener(() -> loadAdOnce());
        }



        progressBar = (ProgressBar) findViewById(com.pelnevio.bibleoffline_pt_kja.R.id.progressBart);
        // Stays visible until the day count read finishes with data or is cancelled.
        progressBar.setVisibility(View.VISIBLE);


        //Firebase
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Intent intent = getIntent();

        Date currentTime = new Date(System.currentTimeMillis());
        SimpleDateFormat sdfDay = new SimpleDateFormat("D");

        // Pattern "D" formats the day of the year starting at 1, so subtracting 1 gives a
        // zero-based page index: 1 January gives 0.
        dayOfYear = Integer.valueOf(sdfDay.format(new Date())) - 1;
        Log.v("Talmidim", dayOfYear + "");

        /* Limit to the last page index */
        if (dayOfYear >= 365) {
            // Only 31 December of a leap year reaches 365 ("366" minus 1); it is clamped to 364,
            // the same page as 30 December.
            dayOfYear = 364;
        }

        // Tabs go before the toolbar because setupToolbar reads the action bar that setupTabs
        // installs.
        setupTabs();
        setupToolbar();

        ImageView img = (ImageView) findViewById(com.pelnevio.bibleoffline_pt_kja.R.id.talmidimimg);
        String siteURLlogo = ThemeHelper.baseUrl();
          // The header image URL is ThemeHelper's base URL plus a fixed path; both callbacks are
          // empty, so a failed load leaves the view unchanged.
          Picasso.get().load(siteURLlogo + "/res/drawable/planos/talmidim.jpg").into(img, new Callback() {
               @Override
               public void onSuccess() {
               }

               @Override
               public void onError(Exception ex) {
               }

            });


        // Logs a "clickBuyPlano" analytics event with a fixed item id, then opens a fixed external
        // product link through ThemeHelper.openUrl.
        Button button = (Button) findViewById(com.pelnevio.bibleoffline_pt_kja.R.id.compradevocional);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "edrene");
                mFirebaseAnalytics.logEvent("clickBuyPlano", bundle);

                ThemeHelper.openUrl(TalmidimActivityAnimation.this,"https://www.amazon.com.br/gp/product/8573258306/ref=as_li_qf_asin_il_tl?ie=UTF8&tag=AFFILIATE_TAG&creative=9325&linkCode=as2&creativeASIN=8573258306&linkId=LINK_ID","Talmidim");
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.pelnevio.bibleoffline_pt_kja.R.menu.menu_meusplanos, menu);
        // In dark mode each menu icon is tinted white; mutate() gives the icon its own drawable
        // state so the tint does not spread to other users of the same resource.
        if (ThemeHelper.isDarkMode(mode) == true) {
            for(int i = 0; i < menu.size(); i++) {

                Drawable drawable = menu.getItem(i).getIcon();
                if(drawable != null) {
                    drawable.mutate();
                    drawable.setColorFilter(ContextCompat.getColor(this, com.pelnevio.bibleoffline_pt_kja.R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
       return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // adView is null when ads were removed, hence the same check in onPause and onResume.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {

            // Shows a rights notice whose OK button just closes it; the break then falls through
            // to the superclass handler.
            case com.pelnevio.bibleoffline_pt_kja.R.id.item_meusplanos:

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(com.pelnevio.bibleoffline_pt_kja.R.string.talmidim));
                builder.setMessage("Copyright © 2012 por Ed René Kivitz\n" +
                        "Publicado por Editora Mundo Cristão.\n" +
                        "Todos os direitos reservados em língua portuguesa.\n" +
                        "Usado com permissão.")

                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })

                        .show();
                break;
            case android.R.id.home: // Emulate back button

                // Returns true so the superclass does not handle the home item as well.
                onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();

        if (adView != null) {
            adView.pause();
        }

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

}
