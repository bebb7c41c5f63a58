/*
 * Shows one inbox message whose title, body and type arrive as intent extras, under the theme
 * saved in the "Options" preferences. When the type is one of a fixed set of action strings, a
 * button and a clickable row are shown, and both route through openTarget to another screen.
 * isActionType and openTarget's switch list the same fourteen strings. Unless the "compra_noads"
 * preference is set, an adaptive banner is added and requested once, after the first layout pass.
 * The lifecycle callbacks pass pause, resume and destroy on to the banner when it exists.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe.SubApostolicaActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca.NewBuscaActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.DevocionaisActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.game.GameMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.igrejas.MainIgrejasActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.PlanosNewActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings.SettingsActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.temas.TemasMainActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class InboxDetailActivity extends AppCompatActivity {



    /**
     * Preferences file "Options", read in onCreate for theme and ads, and again in openTarget for
     * "escolheumenu".
     */
    private SharedPreferences prefs;
    Integer mode;
    Boolean noAds;
    /**
     * Starts as "detail" but is overwritten by the "tipo" extra, which can be null; openTarget
     * switches on this value.
     */
    String type;

    /**
     * The global-layout listener stays registered and fires on every layout pass, so this flag
     * keeps the banner to one load request.
     */
    private Boolean adRequested = false;
    private AdView adView;
    private FrameLayout adContainer;
    private void loadAdOnce() {
        if (!adRequested) {
            adRequested = true;
            requestAd();
        }
    }

    /**
     * Runs only after layout, because computeAdSize needs the window's final width. The unit id
     * and size are set before loadAd, because the ad view needs both before it can load.
     */
    private void requestAd() {
        AdSize adSize = computeAdSize();
        adView.setAdUnitId(getString(R.string.banner_versoes));
        adView.setAdSize(adSize);


        AdRequest adRequest = new AdRequest.Builder()
                .build();

        adView.loadAd(adRequest);
    }

    /**
     * Converts the display width from pixels to dp for the adaptive banner, e.g. 1080 px at
     * density 3.0 gives 360 dp.
     */
    private AdSize computeAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPx = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPx / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new BackupManager(this);

        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        prefs.edit();
        mode = prefs.getInt("modo",0);
        prefs.getString("versaob", getString(R.string.versaob));
        noAds = prefs.getBoolean("compra_noads",false);

        // A mode of 0 keeps the theme the manifest gives. setTheme has to run before
        // setContentView, so the inflated views pick up the chosen style.
        if (mode>=1) {
            int style = ThemeHelper.themeFor(mode, true);
            setTheme(style);
        }

        setContentView(R.layout.activity_inbox_detail);

        adContainer = findViewById(R.id.ad_view_container);

        TextView titulo = findViewById(R.id.titulo);
        TextView conteudo= findViewById(R.id.conteudo);

        type="detail";

        if (getIntent() != null) {

            titulo.setText(getIntent().getStringExtra("titulo"));
            conteudo.setText(getIntent().getStringExtra("conteudo"));
            setTitle(getIntent().getStringExtra("titulo"));
            // With no "tipo" extra this becomes null, and the null check below then leaves the
            // button as the layout declares it and sets no click listeners.
            type =  getIntent().getStringExtra("tipo");

            // The button and the surrounding row are both wired to openTarget, so a tap on either
            // opens the same screen. openTarget is therefore only reached with a non-null type
            // that isActionType accepted.
            if (type != null && isActionType(type)) {
                Button buttonClick = findViewById(R.id.buttonClick);

                buttonClick.setVisibility(View.VISIBLE);

                buttonClick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openTarget();
                    }
                });

                LinearLayout linearClick = findViewById(R.id.linearClick);

                linearClick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openTarget();
                    }
                });
            }

        }
        // When the no-ads purchase flag is set, adView stays null, and the null checks in the
        // lifecycle methods skip it.
        if (!noAds) {
            adView = new AdView(this);
            adContainer.addView(adView);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The container only turns black once an ad has actually loaded, so an empty
                    // container keeps the layout's own background.
                    adContainer.setBackgroundColor(Color.BLACK);
                }
            });

            // Deferring the request to the layout callback ensures the window width is known when
            // the ad size is computed.
            adContainer.getViewTreeObserver().addOnGlobalLayoutListener(this::loadAdOnce);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }



    }

    /**
     * Decides whether the message gets a clickable action. Every string accepted here needs a
     * matching case in openTarget, or the button would only reach the logging default branch.
     */
    protected boolean isActionType(String tipo){
        switch (tipo) {
            case "options": return true;
            case "land" : return true;
            case "lang" : return true;
            case "games" : return true;
            case "nivlivebuy": return true;
            case "temas" : return true;
            case "hinario" : return true;
            case "devocional" : return true;
            case "mapa" : return true;
            case "planos" : return true;
            case "bookmark" : return true;
            case "dicionario" : return true;
            case "geochurch" : return true;
            case "busca" : return true;
            default:  return false;
        }

    }

    /**
     * Routes by type. Five types (nivlivebuy, bookmark, dicionario, hinario, mapa) reopen the main
     * screen with a "classw" extra naming the section. The rest start their own activity directly.
     */
    protected void openTarget() {
        Log.v("detail", type);
        Intent intent;
        // Defaults to 1. A value of 1 picks the drawer variant of the main screen, and any other
        // value keeps YourAppMainActivity.
        Integer escolheuMenu = prefs.getInt("escolheumenu",1);

        switch (type) {
            case "options":
                intent = new Intent(this, SettingsActivity.class);
                // These two extras make the settings screen open straight on the general
                // preferences page, without the header list.
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                        SettingsActivity.GeneralPreferenceFragment.class.getName());
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(intent);
                break;
            case "geochurch":
                Intent intentm = new Intent(this, MainIgrejasActivity.class);
                startActivity(intentm);
                break;
            case "land":
                Intent intentl = new Intent(this, SubApostolicaActivity.class);
                startActivity(intentl);
                break;
            case "lang":
                Intent intentla = new Intent(this, LangNewActivity.class);
                startActivity(intentla);
                break;
            case "nivlivebuy":
                intent = new Intent(this, YourAppMainActivity.class);
                if (escolheuMenu==1) {
                    intent = new Intent(this, YourAppMainActivityDrawer.class);
                }
                // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing main-screen
                // instance in the task, rather than stacking another copy on top of them.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("classw","nivlivebuy");
                startActivity(intent);
                break;
            case "bookmark":
                intent = new Intent(this, YourAppMainActivity.class);
                if (escolheuMenu==1) {
                    intent = new Intent(this, YourAppMainActivityDrawer.class);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("classw","bookmark");
                startActivity(intent);
                break;
            case "dicionario":
                intent = new Intent(this, YourAppMainActivity.class);
                if (escolheuMenu==1) {
                    intent = new Intent(this, YourAppMainActivityDrawer.class);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("classw","dicionario");
                startActivity(intent);
                break;
            case "hinario":
                intent = new Intent(this, YourAppMainActivity.class);
                if (escolheuMenu==1) {
                    intent = new Intent(this, YourAppMainActivityDrawer.class);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("classw","hinario");
                startActivity(intent);
                break;
            case "mapa":
                intent = new Intent(this, YourAppMainActivity.class);
                if (escolheuMenu==1) {
                    intent = new Intent(this, YourAppMainActivityDrawer.class);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("classw","mapa");
                startActivity(intent);
                break;
            case "planos":
                Log.v("detail","entrei planos");
                intent = new Intent(this, PlanosNewActivity.class);
                startActivity(intent);
                break;
            case "busca":
                Intent intentb = new Intent(this, NewBuscaActivity.class);
                startActivity(intentb);
                break;
            case "devocional":
                intent = new Intent(this, DevocionaisActivity.class);
                startActivity(intent);
                break;
            case "temas":
                intent = new Intent(this, TemasMainActivity.class);
                startActivity(intent);
                break;
            case "games":
                intent = new Intent(this, GameMainActivity.class);
                startActivity(intent);
                break;
            // Not reachable from the UI, since isActionType only attaches listeners for the types
            // handled above.
            default:
                Log.v("detail","nao vou fazer nada");
                break;
        }
    }
}
