package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.apostolicabill.ui.PurchasePassportActivity;
import com.pelnevio.bibleoffline_pt_ra.android.apostolicabill.ui.RestorePurchaseActivity;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ZipExtractor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Subscribe to the Apostolic Bible: buys or restores the item through the apostolicabill screens.
 * Only their RESULT_OK unlocks it: "compra_apostolica" is set and their "purchaseData" is stored
 * for the main screens, which send it to apostolica/&lt;uid&gt;; the content is downloaded then unless
 * some is installed.
 * The versions screen sends a subscriber here with "download" (the content is missing or out of date):
 * the content package is fetched like a version, into versions/apostolica.jpg, and unzipped into
 * files/unzipFolder/; or with "copy" (the content there is current). Either way the subscriber's
 * screen opens then.
 */
public class SubApostolicaActivity extends AppCompatActivity {
    static final int REQUEST_BUY = 123;
    static final int REQUEST_RESTORE = 124;

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("Options", MODE_PRIVATE);
        int mode = prefs.getInt("modo", 0);
        if (mode >= 1) setTheme(ThemeHelper.themeFor(mode, true));
        setContentView(R.layout.activity_sub_apostolica);
        setTitle(getString(R.string.apo_biblia_assinar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Button buy = findViewById(R.id.apo_assinar);
        Button restore = findViewById(R.id.apo_restaurar);
        buy.setOnClickListener(v -> startActivityForResult(new Intent(this, PurchasePassportActivity.class), REQUEST_BUY));
        restore.setOnClickListener(v -> startActivityForResult(new Intent(this, RestorePurchaseActivity.class), REQUEST_RESTORE));
        showState();
        if (getIntent().getBooleanExtra("download", false)) {
            startDownload();
        } else if (getIntent().getBooleanExtra("copy", false)) {
            openContent();
        }
    }

    private void startDownload() {
        ((TextView) findViewById(R.id.apo_assinatura_texto)).setText(R.string.progress_downloading);
        new Thread(this::downloadContent).start();
    }

    private void downloadContent() {
        File versions = new File(getExternalFilesDir(null), getPackageName() + "/versions");
        File zip = new File(versions, "apostolica.jpg");
        try {
            versions.mkdirs();
            try (InputStream in = new BufferedInputStream(new URL(ThemeHelper.baseUrl() + "/versions/apostolica.jpg").openStream());
                 OutputStream out = new FileOutputStream(zip)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            String root = new File(getFilesDir(), "unzipFolder").getCanonicalPath() + "/";
            new ZipExtractor(zip.getPath(), root, root).unzip();
            runOnUiThread(this::openContent);
        } catch (Exception e) {
            zip.delete();
            runOnUiThread(() -> {
                showState();
                Snackbar.make(findViewById(android.R.id.content), R.string.errodown, Snackbar.LENGTH_LONG).show();
            });
        }
    }

    private void openContent() {
        startActivity(new Intent(this, ApostolicaMainActivity.class));
        finish();
    }

    private void showState() {
        boolean purchased = prefs.getBoolean("compra_apostolica", false);
        ((TextView) findViewById(R.id.apo_assinatura_texto)).setText(purchased ? R.string.apo_assinatura_ativa : R.string.apo_assinatura_descricao);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_BUY && requestCode != REQUEST_RESTORE) return;
        if (resultCode == RESULT_OK && data != null) {
            prefs.edit().putBoolean("compra_apostolica", true)
                    .putString("purchaseData", data.getStringExtra("purchaseData")).commit();
            // A new subscriber has no content yet: it is fetched first, as the versions screen asks.
            if (new File(getFilesDir(), "unzipFolder/files/hash/hash.txt").exists()) openContent();
            else startDownload();
        } else {
            showState();
            Snackbar.make(findViewById(android.R.id.content), R.string.apo_compra_nao_concluida, Snackbar.LENGTH_LONG).show();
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
