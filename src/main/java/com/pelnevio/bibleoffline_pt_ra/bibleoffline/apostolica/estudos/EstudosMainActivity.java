/*
 * Shows the Apostolic studies page in a WebView: onCreate applies the stored display mode, reads
 * the whole HTML file from the unzipped content into memory as UTF-8 and, in dark mode, injects a
 * style rule before loading the result as a string.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.estudos;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;

import java.io.File;
import java.io.FileInputStream;

/** The Apostolic studies page, files/estudos/estudos.html of the unzipped content package. */
public class EstudosMainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("Options", MODE_PRIVATE);
        int mode = prefs.getInt("modo", 0);
        // Mode 0, the default, keeps the activity's own theme; any other mode is set before
        // setContentView, which the theme needs in order to take effect.
        if (mode >= 1) setTheme(ThemeHelper.themeFor(mode, true));
        setContentView(R.layout.activity_estudos_inside);
        setTitle(getString(R.string.apo_estudos_menu));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = findViewById(R.id.webView);
        // A transparent WebView lets the theme's background show through behind the page.
        webView.setBackgroundColor(0x00);
        try {
            File page = new File(getFilesDir() + "/unzipFolder/files/estudos/estudos.html");
            byte[] buffer = new byte[(int) page.length()];
            try (FileInputStream in = new FileInputStream(page)) {
                in.read(buffer);
            }
            String html = new String(buffer, "UTF-8");
            if (ThemeHelper.isDarkMode(mode)) {
                // String.replace changes every "<style>" tag, putting white text on a transparent
                // background at the start of each style block; a page without such a tag is loaded
                // unchanged.
                html = html.replace("<style>", "<style>body,h1{color: #ffffff;background-color: #00000000;}");
            }
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
