/*
 * Shows the detail screen of one reading plan, chosen by the plan code passed in the launching
 * intent. onCreate applies the saved theme and matches that code against the string_cod array to
 * find the plan's index. It then installs the toolbar and calls populateContent, which reads the
 * title, description, icon and background image at that same index from parallel resource arrays.
 * The position and planCode fields are the shared state linking these steps, so both must be set
 * before populateContent runs. The more button passes the code, mapped through
 * ThemeHelper.planName, to the plan editor.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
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

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.squareup.picasso.Picasso;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.Objects;

public class InfoPlanoActivity extends AppCompatActivity {

    Toolbar toolbar;

    private SharedPreferences optionPrefs;

    /**
     * Theme mode read from the "Options" preferences under "modo". Any value of 1 or more swaps
     * the theme in onCreate, and ThemeHelper.isDarkMode on it decides whether the toolbar is
     * tinted white.
     */
    Integer mode;

    Button moreButton;

    CollapsingToolbarLayout collapsingToolbar;

    /**
     * Index of the plan in the parallel resource arrays. It is set in onCreate and read throughout
     * populateContent, so every array must list plans in the same order as string_cod.
     */
    int position;

    String[] titles;
    String[] descriptions;
    String[] descriptionCopies;

    /**
     * Plan code from the intent extra. It is used to find position, to fetch the plan's info text
     * and, after mapping, to open the editor.
     */
    String planCode;

    /**
     * Needs the support action bar and the toolbar field already set, because it calls
     * getSupportActionBar() and tints the toolbar icons.
     */
    private void populateContent() {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final CoordinatorLayout rootLayout = (CoordinatorLayout) findViewById(R.id.rootLayout);

        SharedPreferences prefs = getSharedPreferences("pref", 0);
        final float tamanho_fonte = prefs.getFloat("tamanhotexto",18);

        Resources res = getResources();

        TypedArray arrayTitulo = res.obtainTypedArray(R.array.string_titulo);
        TypedArray arrayDescricao = res.obtainTypedArray(R.array.string_descricao);


        try {
            // Define as strings de texto de divulgação
            titles = new String[arrayTitulo.length()];
            descriptions = new String[arrayDescricao.length()];
            descriptionCopies = new String[arrayDescricao.length()];
            for (int i = 0; i < arrayDescricao.length(); i++) {
                titles[i] = arrayTitulo.getString(i);
                descriptions[i] = arrayDescricao.getString(i);
                descriptionCopies[i] = arrayDescricao.getString(i);
            }
        } catch (Exception e) {
            // Caso contrário, para evitar o travamento
        }

        // Imagens
        final TypedArray imageIcon = res.obtainTypedArray(R.array.image_icon);
        final TypedArray imageFundo = res.obtainTypedArray(R.array.image_fundo);
        final TypedArray imageDegrade = res.obtainTypedArray(R.array.image_degrade);


        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbar.setTitle(titles[position]);

        // Imagem principal
        ImageView imageViewFull = (ImageView) findViewById(R.id.imagemPrincipal);

        String downloadurl = ThemeHelper.resUrl();

        // The background is loaded over the network from the ThemeHelper.resUrl base plus
        // "/drawable/", the image_fundo name at position and ".jpg". For example, a name "x" gives
        // base + "/drawable/x.jpg". The grey gradient shows while loading and also if the load
        // fails.
        Picasso.get()
                .load(downloadurl+"/drawable/" + imageFundo.getString(position) + ".jpg")
                .placeholder(R.drawable.degrade_bgrey)
                .error(R.drawable.degrade_bgrey)
                .into(imageViewFull);

        // The vector icon comes from the resource id at position in image_icon, with 0 returned
        // when that entry holds no resource.
        final VectorDrawableCompat icon = VectorDrawableCompat.create(getResources(), imageIcon.getResourceId(position, 0), this.getTheme());
        ImageView imagem_icon = (ImageView) findViewById(R.id.image_icon);
        imagem_icon.setImageDrawable(icon);

        TextView textView1 = (TextView) findViewById(R.id.string_titulo);
        textView1.setText(arrayTitulo.getString(position));

        TextView textView2 = (TextView) findViewById(R.id.string_descricao);
        textView2.setText(arrayDescricao.getString(position));
        // Recycling happens only after every read at position, since a recycled TypedArray can no
        // longer be read.
        arrayTitulo.recycle();
        arrayDescricao.recycle();
        imageIcon.recycle();
        imageFundo.recycle();
        imageDegrade.recycle();



        // On Lollipop and later, the window stops using a translucent status bar and draws the
        // system bar background itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        //hide the keyboard by default
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        TextView text = (TextView) findViewById(R.id.infoplantext);
        // The plan's info text is produced by ThemeHelper.planInfo for the code and then rendered
        // as HTML markup.
        text.setText(Html.fromHtml(ThemeHelper.planInfo(planCode, getApplicationContext())));


        // In dark mode, the navigation and overflow icons and both title states are forced to
        // white. requireNonNull throws if the toolbar lacks either icon.
        if (ThemeHelper.isDarkMode(mode)) {
            Objects.requireNonNull(toolbar.getNavigationIcon()).setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            Objects.requireNonNull(toolbar.getOverflowIcon()).setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            collapsingToolbar.setCollapsedTitleTextColor(Color.WHITE);
            collapsingToolbar.setExpandedTitleColor(Color.WHITE);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.app.backup.BackupManager backupManager = new android.app.backup.BackupManager(InfoPlanoActivity.this);

        optionPrefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        optionPrefs.edit();
        mode = optionPrefs.getInt("modo",0);

        // The theme is applied before setContentView so that the layout inflates with it.
        if (mode >= 1) setTheme(ThemeHelper.themeFor(mode,false));

        setContentView(R.layout.activity_info_plano);


        final Intent intent = getIntent();
        planCode = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO);
        String planTitle = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO);
        String planImage = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_IMAGE);

        Resources r = getResources();

        int resIdV = getResources().getIdentifier(planCode, "array", getPackageName());
        TypedArray arrayDescricaoV = r.obtainTypedArray(resIdV);

        TypedArray arrayCod = r.obtainTypedArray(R.array.string_cod);
        // Defaults to the first plan when no code matches.
        position = 0;

        // The loop has no break, so if a code appears twice the last match wins. For example, a
        // code at index 3 gives position 3. A missing code extra would make contentEquals throw,
        // so the launching intent must supply it.
        for (int i = 0; i < arrayCod.length(); i++) {
            if (arrayCod.getString(i).contentEquals(planCode)) {
                position = i;
            }
        }
        arrayCod.recycle();
        arrayDescricaoV.recycle();

        toolbar = findViewById(com.tappx.sdk.android.R.id.toolbar);
        setSupportActionBar(toolbar);

        // Called only after setSupportActionBar and after position is found, because
        // populateContent depends on both.
        populateContent();

        moreButton = findViewById(R.id.moreButton);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor gets the code after ThemeHelper.planName, not the raw intent
                // value.
                openPlanEditor(ThemeHelper.planName(planCode));
            }
        });

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    /**
     * The parameter holds the code already mapped by ThemeHelper.planName and shadows the planCode
     * field.
     */
    protected void openPlanEditor (String planCode) {

        ThemeHelper.openPlanEditor(this, planCode, getString(R.string.plan_editor));
    }



}
