/*
 * Shows one offering page, chosen by the "item" intent extra, as HTML read from
 * ofertas/<item>.html under the unzipped files folder. onCreate reads theme mode, font size and
 * Bible version from the "Options" preferences. It passes the version to ThemeHelper.applyLocale
 * and applies the theme before inflating the layout, then sets the title and calls loadOferta.
 * loadOferta scales text from the font preference and, for theme modes 1 and 15, rewrites the page
 * colors before giving the HTML to the WebView.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.ofertas;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;

import java.io.File;
import java.io.FileInputStream;

public class OfertasInsideActivity extends AppCompatActivity {

    private SharedPreferences preferences;
    Integer themeMode;
    Float fontSize;
    String bibleVersion;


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
        Boolean noAds = preferences.getBoolean("compra_noads",false);

        themeMode = preferences.getInt("modo", 0);
        fontSize = preferences.getFloat("fonte", 18.0f);
        bibleVersion = preferences.getString("versaob", getString(R.string.versaob));

        // This runs before setContentView, so the layout and the title string looked up below are
        // resolved after the call.
        ThemeHelper.applyLocale(bibleVersion, this);
        // mudanca do tema baseado na preferencia selecionada
        if (themeMode >= 1) {
            setTheme(ThemeHelper.themeFor(themeMode, true));
        }

        setContentView(R.layout.activity_estudos_inside);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Get extras from calling activity
        Bundle extras = getIntent().getExtras();

        // Without extras no page is loaded. The empty catch silently drops any failure from
        // reading the extra, setting the title or loading the page.
        if (extras != null) {
            try {
                // If the "item" key is missing, this is null and becomes the file name
                // "null.html". Opening that file then fails inside loadOferta, and the error is
                // only logged.
                String item = extras.getString("item");
                setTitle(getString(R.string.apo_ofertas_menu));
                loadOferta(item);

            } catch (Exception ex) {

            }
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


    protected void loadOferta(String oferta){
        WebView mWebView = findViewById(R.id.webView);
        mWebView.setBackgroundColor(0X00);
        WebSettings webSettings = mWebView.getSettings();

        // configs zoom
        webSettings.setDisplayZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Uses the same scale as the introduction page, with 18 as the base: 18 gives 60 and 15
        // gives 50.
        webSettings.setMinimumFontSize(Math.round(fontSize * 60 / 18.0f));
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        webSettings.setSupportZoom(true);

        try {
            String str;
            String unzipFolder = getFilesDir().toString()+ "/unzipFolder/files/ofertas";
            // The extra is used as the file name exactly as given; for example, item "3" opens
            // ofertas/3.html.
            File yourFile = new File(unzipFolder+"/"+oferta+".html");
            FileInputStream fis = new FileInputStream(yourFile);
            int size = fis.available();
            byte[] buffer = new byte[size];
            fis.read(buffer);
            fis.close();
            str = new String(buffer, "UTF-8");
            if (themeMode == 1 | themeMode == 15) {
                // Adds white-text CSS after every "<style>" tag and changes each exact
                // "color:black" to "color:white". Spaced forms such as "color: black" are left as
                // they are.
                str = str.replace("<style>", "<style>body,h1{color: #ffffff;background-color: #00000000;}").replace("color:black","color:white");
            }

            mWebView.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);

        } catch (Exception e) {
            // Read errors are only logged, and the WebView stays blank.
            e.printStackTrace();
        }
    }

}
