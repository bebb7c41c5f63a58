/*
 * Shows the information screen for one apostolic reading plan, chosen by the key passed in the
 * launching intent. onCreate applies the saved theme and finds the key's position in the
 * apo_string_cod array, storing it in planIndex. populateViews then uses that position to read the
 * title, description, icon, background and gradient from parallel resource arrays, and fills the
 * collapsing toolbar, images and texts with them. The plan's HTML summary comes from
 * ThemeHelper.planInfo, and the more button passes the plan's name to ThemeHelper.openPlanEditor.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.planos;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.squareup.picasso.Picasso;

public class InfoAPOPlanoActivity extends AppCompatActivity {
    Toolbar toolbar;
    CollapsingToolbarLayout collapsingToolbar;
    String[] titles;
    String[] descriptions;
    String[] descriptionsBackup;
    Button moreButton;
    /**
     * Position of planKey in apo_string_cod. Every text and image array read in populateViews is
     * indexed with it, so those arrays must keep the same order as the code array.
     */
    int planIndex;
    String planKey;
    private SharedPreferences optionsPrefs;
    Integer themeMode;
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        BackupManager bm = new BackupManager(this);
        optionsPrefs = getSharedPreferences("Options", 0);
        SharedPreferences.Editor configeditor = optionsPrefs.edit();
        themeMode = optionsPrefs.getInt("modo", 0);
        // A saved mode of 0 keeps the manifest theme. setTheme has to run before setContentView,
        // or the inflated views would not use the chosen theme.
        if (themeMode >= 1) setTheme(ThemeHelper.themeFor(themeMode, false));

        setContentView(R.layout.activity_info_plano);

        Intent mIntent = getIntent();
        planKey = mIntent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO);
        String planTitulo = mIntent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO);
        String imagePath = mIntent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_IMAGE);

        int acessoid = this.getResources().getIdentifier(planKey, "array", getPackageName());

        Resources res = getResources();
        TypedArray data = res.obtainTypedArray(acessoid);

        TypedArray codes = res.obtainTypedArray(R.array.apo_string_cod);
        planIndex = 0;
        // Scans every code without stopping, so the last match wins. If nothing matches, planIndex
        // stays 0 and the first plan is shown. With codes a, b, c and key b, planIndex becomes 1.
        for (int i = 0; i < codes.length(); i++) {
            String codigo = codes.getString(i);
            if (codigo.contentEquals(planKey)) planIndex = i;
        }
        codes.recycle();
        data.recycle();

        toolbar = (Toolbar) findViewById(com.tappx.sdk.android.R.id.toolbar);
        // The toolbar must be set as the support action bar before populateViews runs, because
        // populateViews configures it through getSupportActionBar().
        setSupportActionBar(toolbar);

        populateViews();

        moreButton = (Button) findViewById(R.id.moreButton);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEditor(ThemeHelper.planName(planKey));
            }
        });

    }

    private void populateViews() {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CoordinatorLayout root = (CoordinatorLayout) findViewById(R.id.rootLayout);

        SharedPreferences tamanho = getSharedPreferences("pref", 0);
        float tamanhotexto = tamanho.getFloat("tamanhotexto", 18);

        Resources res = getResources();
        TypedArray planoTitulos = res.obtainTypedArray(R.array.apo_string_titulo);
        TypedArray planoDescri = res.obtainTypedArray(R.array.apo_string_descricao);
        // Copies each title and description into the fields, looping up to the description count.
        // An exception while copying is caught and ignored.
        try {
            titles = new String[planoTitulos.length()];
            descriptions = new String[planoDescri.length()];
            descriptionsBackup = new String[planoDescri.length()];

            for (int i = 0; i < planoDescri.length(); i++) {
                titles[i] = planoTitulos.getString(i);
                descriptions[i] = planoDescri.getString(i);
                descriptionsBackup[i] = planoDescri.getString(i);
            }
        } catch (Exception e) {
        }

        TypedArray planoIcon = res.obtainTypedArray(R.array.apo_image_icon);
        TypedArray planoFundo = res.obtainTypedArray(R.array.apo_image_fundo);
        TypedArray planoDegrade = res.obtainTypedArray(R.array.apo_image_degrade);

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbar.setTitle(titles[planIndex]);

        ImageView imagemprincipal = (ImageView) findViewById(R.id.imagemPrincipal);
        String assetlink = ThemeHelper.baseUrl();
        // The background photo is fetched from ThemeHelper.baseUrl() followed by
        // /res/drawable/planos/, the array entry and .jpg. An entry named x therefore loads from
        // the base URL plus /res/drawable/planos/x.jpg. The grey gradient is shown while loading
        // and when the load fails.
        Picasso.get().load(assetlink + "/res/drawable/planos/" + planoFundo.getString(planIndex) + ".jpg")
                .placeholder(R.drawable.degrade_bgrey).error(R.drawable.degrade_bgrey)
                .into(imagemprincipal);
        ((ImageView) findViewById(R.id.image_degrade)).setImageDrawable(planoDegrade.getDrawable(planIndex));

        // The icon array holds vector resource ids, so each icon is inflated with
        // VectorDrawableCompat against the current theme. An entry without an id yields 0.
        VectorDrawableCompat drawable = VectorDrawableCompat.create(res, planoIcon.getResourceId(planIndex, 0), this.getTheme());

        ((ImageView) findViewById(R.id.image_icon)).setImageDrawable(drawable);

        ((TextView) findViewById(R.id.string_titulo)).setText(planoTitulos.getString(planIndex));
        ((TextView) findViewById(R.id.string_descricao)).setText(planoDescri.getString(planIndex));
        // The typed arrays are recycled only after every read from them, since a recycled
        // TypedArray must not be used again.
        planoTitulos.recycle();
        planoDescri.recycle();
        planoIcon.recycle();
        planoFundo.recycle();
        planoDegrade.recycle();


        // From API 21 on, clearing the translucent flag and letting the window draw bar
        // backgrounds allows the theme's status bar colour to show.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // planInfo returns HTML markup, which Html.fromHtml turns into styled text for the summary
        // view.
        String planotext = ThemeHelper.planInfo(planKey, getApplicationContext());
        TextView TextSummary = (TextView) findViewById(R.id.infoplantext);
        TextSummary.setText(Html.fromHtml(planotext));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The toolbar's up arrow behaves the same as the back button.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes the plan's name and the localized editor title on to ThemeHelper.
     */
    protected void openEditor(String planName) {
        ThemeHelper.openPlanEditor(this, planName, getString(R.string.plan_editor));
    }
}
