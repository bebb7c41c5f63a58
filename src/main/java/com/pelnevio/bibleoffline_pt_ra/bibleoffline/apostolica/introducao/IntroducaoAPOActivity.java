/*
 * Shows the introduction page in a WebView, using HTML read from introducao/introducao.html under
 * the app's unzipped files folder. onCreate reads the theme mode and font size from the "Options"
 * preferences into fields and applies the theme before inflating the layout. It then calls
 * loadContent, which uses both fields to scale the text and, for theme modes 1 and 15, to recolor
 * the page.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.introducao;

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

public class IntroducaoAPOActivity extends AppCompatActivity {

    private SharedPreferences preferences;

    /**
     * Holds the "modo" preference (default 0), read in onCreate; loadContent uses it again to
     * decide whether to inject light-on-transparent CSS.
     */
    Integer themeMode;
    /**
     * Holds the "fonte" preference (default 18), which loadContent turns into the WebView's
     * minimum font size.
     */
    Float fontSize;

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
        String selectedVersion = preferences.getString("versaob", getString(R.string.versaob));

        // mudanca do tema baseado na preferencia selecionada
        if (themeMode >= 1) {
            // setTheme has to run before setContentView so the inflated views use the chosen
            // theme; mode 0 keeps the activity's default theme.
            setTheme(ThemeHelper.themeFor(themeMode, true));
        }

        setContentView(R.layout.activity_introducao_apo);
        setTitle(getString(R.string.apo_introducao_menu));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        loadContent();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();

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

    protected void loadContent(){
        WebView mWebView = findViewById(R.id.webView);
        // Zero is a fully transparent color, so the themed window background shows behind the
        // page.
        mWebView.setBackgroundColor(0X00);
        WebSettings webSettings = mWebView.getSettings();

        // configs zoom
        webSettings.setDisplayZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Scales the font preference to a minimum font size with 18 as the base: the default 18
        // gives 60, 12 gives 40 and 24 gives 80.
        webSettings.setMinimumFontSize(Math.round(fontSize * 60 / 18.0f));
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        webSettings.setSupportZoom(true);

        try {
            String unzipFolder = getFilesDir().toString()+ "/unzipFolder/files/introducao";
            File yourFile = new File(unzipFolder+"/introducao"+".html");
            FileInputStream fis = new FileInputStream(yourFile);
            // The buffer is sized from available() and filled by a single read, then decoded as
            // UTF-8.
            int size = fis.available();
            byte[] buffer = new byte[size];
            fis.read(buffer);
            fis.close();
            String str = new String(buffer, "UTF-8");
            // Modes 1 and 15 get white text on a transparent body; the rule is added after every
            // "<style>" tag, so a page without one is shown unchanged.
            if (themeMode == 1 | themeMode == 15) {
                str = str.replace("<style>", "<style>body,h1{color: #ffffff;background-color: #00000000;}");
            }
            mWebView.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);

        } catch (Exception e) {
            // A missing or unreadable file is only logged, and the WebView stays blank.
            e.printStackTrace();
        }
    }



}
