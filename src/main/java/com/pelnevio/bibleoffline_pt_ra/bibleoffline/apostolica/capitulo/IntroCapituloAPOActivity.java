/*
 * Shows one book's introduction page as HTML in a WebView. onCreate reads the theme mode, version
 * and font size from the "Options" preferences and applies the theme before inflating the layout.
 * It then titles the screen with the book's name and calls loadChapter with the "livro" extra.
 * loadChapter reads <livro>.html whole from the app's private files, injects dark colours for
 * modes 1 and 15, and hands the text to the WebView.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.capitulo;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;

import java.io.File;
import java.io.FileInputStream;

public class IntroCapituloAPOActivity extends AppCompatActivity {
    String[] bookNames;
    Integer themeMode;
    /**
     * Preferred text size, default 18; loadChapter scales it into the WebView's minimum font size.
     */
    Float fontSize;
    String version;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        new BackupManager(this);
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        boolean app_comprado = prefs.getBoolean("compra_noads", false);
        themeMode = prefs.getInt("modo", 0);
        version = (prefs.getString("versaob", getString(R.string.versaob)));

        fontSize = prefs.getFloat("fonte", 18f);
        bookNames = ThemeHelper.bookNames(version, this);

        // setTheme only takes effect if called before setContentView below; mode 0 keeps the
        // activity's declared theme.
        if (themeMode >= 1) {

            setTheme(ThemeHelper.themeFor(themeMode, true));

        }

        setContentView(R.layout.activity_intro_capitulo_apo);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Bundle b = getIntent().getExtras();
        String livro = "";

        // Without extras the title stays default and the WebView stays empty. Any exception in the
        // block, including one from the book lookup on the title line, skips loadChapter.
        if (b != null) {
            try {
                livro = b.getString("livro");
                this.setTitle(getString(R.string.apo_introducao_menu) + " - " + bookNames[ThemeHelper.bookIndex(livro)]);
                loadChapter(livro);
            } catch (Exception e) {
            }
        }


    }

    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    protected void loadChapter(String livro) {

        String filename = livro + ".html";

        WebView webview = findViewById(R.id.webView);

        // Get a handle to the WebView's settings
        WebSettings settings = webview.getSettings();

        // Enable the pinch to zoom gesture
        webview.setBackgroundColor(Color.TRANSPARENT);
        settings.setDisplayZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Scales the size so the default 18 maps to 60: 18 * 60 / 18 = 60, and 21 gives
        // round(70.0) = 70.
        settings.setMinimumFontSize(java.lang.Math.round(fontSize * 60 / 18));

        // TEXT_AUTOSIZING exists only from API 19 (KitKat), so older devices keep the default
        // layout algorithm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }

        settings.setSupportZoom(true);

        try {
            String CAPITULOS_FOLDER = getFilesDir().toString() + "/unzipFolder/files/capitulos";
            FileInputStream is = new FileInputStream(new File(CAPITULOS_FOLDER + "/" + filename));

            // The buffer is sized from available() and filled by a single read, then decoded as
            // UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            String str = new String(buffer, "UTF-8");

            // Dark theme modes get white text on a black background
            if (themeMode == 1 || themeMode == 15) {
                // String.replace rewrites every "<style>" tag; a page without one is shown with
                // its own colours.
                str = str.replace("<style>", "<style>body,h1{color: #ffffff;background-color: #000000;}");
            }

            webview.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);

        } catch (Exception e) {


        }

    }


}
