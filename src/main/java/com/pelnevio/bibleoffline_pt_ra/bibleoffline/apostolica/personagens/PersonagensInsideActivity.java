/*
 * Displays one character page in a WebView, built from an HTML file in the app's files directory
 * and styled from the shared Options preferences. onCreate reads the bible version, font size and
 * display mode, calls ThemeHelper, then passes the intent's item extra to loadHtml. loadHtml reads
 * personagens/<item>.html, switches text colors for two dark modes and hands the markup to the
 * WebView.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.personagens;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;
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
import java.io.InputStream;

public class PersonagensInsideActivity extends AppCompatActivity {
    private SharedPreferences prefs;
    Float fontSize;
    String bibleVersion;
    Integer mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BackupManager backupManager = new BackupManager(this);
        this.prefs = getSharedPreferences("Options", 0);
        this.prefs.edit();
        Boolean adsRemoved = prefs.getBoolean("compra_noads",false);
        mode = this.prefs.getInt("modo",0);
        bibleVersion = prefs.getString("versaob",getString(R.string.versaob));
        fontSize = prefs.getFloat("fonte" ,18);

        ThemeHelper.applyLocale( bibleVersion, this);

        if (mode >=1) setTheme(ThemeHelper.themeFor(mode, Boolean.TRUE));

        setContentView(R.layout.activity_estudos_inside);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Bundle args = getIntent().getExtras();

        // Without extras no page is loaded and the default title stays.
        if (args != null) {
            try {
                String index =args.getString("item");

                setTitle(getString(R.string.apo_personagens_menu));
                loadHtml(index);
            }
            catch(Exception ignored){}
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

    protected void loadHtml(String file) {
        WebView webView = (WebView) findViewById(R.id.webView);
        // An all-zero ARGB value is fully transparent, so the activity's themed background shows
        // behind the page.
        webView.setBackgroundColor(0x00000000);
        // Configuracoes do WebView
        final WebSettings mWebSettings = webView.getSettings();
        mWebSettings.setDisplayZoomControls(true);

        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setUseWideViewPort(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        mWebSettings.setSupportZoom(true);
        // The stored font size is scaled by 60/18, so the default 18 gives a minimum of 60 and 12
        // gives 40.
        mWebSettings.setMinimumFontSize(Math.round((float) (fontSize*60/18)));

        try {
            // For an item extra of 3 the file read is
            // <filesDir>/unzipFolder/files/personagens/3.html.
            String dir = getFilesDir().toString() + "/unzipFolder/files/personagens";

            //Load HTML file
            InputStream is;
            is = new FileInputStream(new File(dir + "/" + file + ".html"));

            // available() on a local FileInputStream gives the remaining byte count, so one buffer
            // sized from it holds the whole file for the single read.
            int size = is.available();

            byte[] buffer = new byte[size];

            //noinspection ResultOfMethodCallIgnored
            is.read(buffer);

            is.close();

            String html = new String(buffer, "UTF-8");

            // Modes 1 and 15 get white text: a rule is inserted at the start of every <style>
            // block and each color:black becomes color:white. A page without a <style> tag gets
            // only the second change.
            if(mode==1 || mode == 15)
                html = html.replace("<style>","<style>body,h1{color: #ffffff" +
                                        ";background-color: #" + "00000000;}").
                                        replace("color:black", "color:white");

            // With a null base URL, relative links in the page have no directory to resolve
            // against.
            webView.loadDataWithBaseURL(null,html,"text/html","utf-8",null);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }
}
