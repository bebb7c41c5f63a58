/*
 * Menu screen for Apostolic Bible subscribers: after applying the stored display mode it wires
 * three buttons, each opening its own activity on top of this one, which is not finished and so
 * stays on the back stack for Back to return to.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.capitulo.IntroCapituloAPOMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.estudos.EstudosMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.introducao.IntroducaoAPOActivity;

/** The subscriber's Apostolic Bible screen: the general introduction, the books' introductions and the studies. */
public class ApostolicaMainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("Options", MODE_PRIVATE);
        int mode = prefs.getInt("modo", 0);
        // Mode 0, the default, keeps the activity's own theme; other modes must be set before
        // setContentView to apply.
        if (mode >= 1) setTheme(ThemeHelper.themeFor(mode, true));
        setContentView(R.layout.activity_apostolica_main);
        setTitle(getString(R.string.apo_biblia_assinar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.apo_introducao_geral).setOnClickListener(v -> startActivity(new Intent(this, IntroducaoAPOActivity.class)));
        findViewById(R.id.apo_introducao_livros).setOnClickListener(v -> startActivity(new Intent(this, IntroCapituloAPOMainActivity.class)));
        // The studies screen reads its page from the unzipped content, so it shows nothing if that
        // content has not been downloaded.
        findViewById(R.id.apo_estudos).setOnClickListener(v -> startActivity(new Intent(this, EstudosMainActivity.class)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's Up arrow acts like the Back key, returning to whichever screen opened
        // this one.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
