/*
 * Shows the devotional text for one step of a reading plan and moves the reader on to the next
 * step. The text comes from the ListItemInfo list passed in the intent, or, without a list, from
 * the resource array "devocional_" + planCode. Weekly plans index that array by week, not by day.
 * Reader settings such as font, size, theme, full-screen mode and keep-screen-on are read from the
 * "Options" preferences. The floating button calls advance, which records the step as read and
 * then either launches the activity that matches the next item's type or finishes. On the last
 * item it also cancels the plan's alarm when the current day is the notification day. Unless the
 * no-ads purchase flag is set, a banner ad is loaded once after the first layout, and pause,
 * resume and destroy are passed on to it.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano;

import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.ImagemPlanoActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.VideoPlanoActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.model.ListItemInfo;

import java.util.ArrayList;
import java.util.Calendar;

public class DevPlanoTextoActivity extends AppCompatActivity {

    private Context context;
    FloatingActionButton fab;
    Float fontSize;
    Integer fontType;
    Integer modo;
    Integer power;
    Integer full;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * The fonte_tipo preference indexes this array, so only the values 0 to 3 select a font.
     */
    Typeface[] fonts = new Typeface[]{Typeface.DEFAULT, Typeface.MONOSPACE, Typeface.SANS_SERIF, Typeface.SERIF};
    String planCode;
    /**
     * The day (tab) of the plan that is shown.
     */
    int dayIndex;
    /**
     * Position of the current step in items.
     */
    int index;
    /**
     * Set only when items is present; otherwise it stays 0.
     */
    int itemCount;
    /**
     * When the last step of this day is finished, the plan's notification alarm is cancelled.
     */
    int notifyIndex;
    private ArrayList<ListItemInfo> items;
    private AdView adView;
    private FrameLayout adContainer;
    /**
     * The global layout listener fires on every layout pass, so this flag limits the banner to a
     * single load.
     */
    private Boolean adLoaded = false;
    Boolean noAds;

    private void loadAdOnce() {
        if (!adLoaded) {
            adLoaded = true;
            loadBanner();
        }
    }

    /**
     * Hands the link and its title to ThemeHelper.openUrl.
     */
    private void openLink(String link, String title, View view) {
        ThemeHelper.openUrl(context, link, title);
    }

    /**
     * The size and unit id are set before loadAd; this is reached only when adView was created,
     * that is, when noAds is false.
     */
    private void loadBanner() {
        AdSize adSize = getAdSize();
        adView.setAdUnitId(getString(R.string.banner_planosbiblicos));
        adView.setAdSize(adSize);
        AdRequest adRequest =
                new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * The ad width is in dp: screen pixels divided by density; for example, 1080 px / 2.75 gives
     * 392 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float densityDpi = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / densityDpi);
        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * AlarmManager.cancel matches on the request code plano.hashCode() and on the intent's target
     * class, not its extras. The title and image passed here therefore do not affect which alarm
     * is cancelled.
     */
    protected void cancelNotification(String plano, String titPlano, String imgPlano, boolean sound) {
        Calendar calendar = Calendar.getInstance();
        Intent intent = new Intent(getApplicationContext(), Notification_Plano_Receiver.class);
        intent.putExtra("notId", plano.hashCode());
        intent.putExtra("titPlano", titPlano);
        intent.putExtra("imgPlano", imgPlano);
        PendingIntent pendingintent = PendingIntent.getBroadcast(getApplicationContext(), plano.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmmanager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmmanager.cancel(pendingintent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        BackupManager bkp = new BackupManager(context);
        prefs = getSharedPreferences("Options", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        fontSize = prefs.getFloat("fonte", 18F);
        Integer espac = prefs.getInt("espac", 0);
        fontType = prefs.getInt("fonte_tipo", 0);
        modo = prefs.getInt("modo", 0);
        power = prefs.getInt("power", 0);
        full = prefs.getInt("full", 0);
        noAds = prefs.getBoolean("compra_noads", false);

        // Mudança para o "Modo Escuro"
        // Ativar tema
        if (modo>=1) {
            setTheme(ThemeHelper.themeFor(modo, true));
        }
        // Modo de tela cheia
        if (full == 1) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }  else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        // Tela sempre acesa
        if (power == 1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.content_dev_plano_texto);

        Intent intent = getIntent();
        // Every int extra defaults to 0 when absent.
        dayIndex = intent.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, 0);
        planCode = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO);
        index = intent.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0);
        notifyIndex = intent.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_NOTIFY_INDEX, 0);
        items = intent.getParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL);

        String devotionalText;
        TextView subTitle = (TextView) findViewById(R.id.devocional);
        if (items != null) {
            // With a list, the text and the title both come from the item at index.
            devotionalText = items.get(index).getNota();
            setTitle(items.get(index).getName());
            String linkvideo = items.get(index).getLinkbtn();
            String linktexto = items.get(index).getTitulobtn();
            // The link button is shown only when neither the link nor its label is the word
            // "Devocional"; it opens the link with the label as the title.
            if (!linkvideo.contentEquals("Devocional") && !linktexto.contentEquals("Devocional")) {
                Button videoDevocional = (Button) findViewById(R.id.video_devocional);
                videoDevocional.setText(linktexto);
                videoDevocional.setVisibility(View.VISIBLE);
                videoDevocional.setOnClickListener(v -> openLink(linkvideo, linktexto, v));
            }
            itemCount = items.size();
        } else {

            Resources installedResources = getResources();
            TypedArray arrayDevotional = installedResources
                    .obtainTypedArray(installedResources.getIdentifier("devocional_" + planCode, "array", getPackageName()));
            // For weekly plans, day 15 reads entry 15 / 7 = 2, and the title shows 3.
            if (ThemeHelper.hasWeeklyDevotional(planCode)) {
                devotionalText = arrayDevotional.getString(dayIndex / 7);
                setTitle(getString(R.string.devotional_plan) + " " + (dayIndex / 7 + 1));
            } else {
                devotionalText = arrayDevotional.getString(dayIndex);
                setTitle(getString(R.string.devotional_plan) + " " + (dayIndex + 1));
            }
            arrayDevotional.recycle();
        }

        // Six trailing line breaks add blank space after the end of the text.
        subTitle.setText(Html.fromHtml(devotionalText + "<br><br><br><br><br><br>"));

        subTitle.setTypeface(fonts[(int) fontType]);
        subTitle.setTextSize(fontSize);

        fab = (FloatingActionButton) findViewById(R.id.fabava);
        // Color Background
        ColorStateList buttonColor = ColorStateList.valueOf(ThemeHelper.attrColor(context, com.google.ads.mediation.inmobi.R.attr.colorAccent));
        fab.setBackgroundTintList(buttonColor);
        // Color Icon
        Drawable originalDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_chevron_right_black_24dp, getTheme());
        // The last step shows a check icon instead of a chevron. Without a list, itemCount is 0
        // and index is 0, so the chevron is kept.
        if (index == itemCount - 1) {
            originalDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_check_black_24dp, getTheme());
        }
        // SRC_ATOP paints the icon white while keeping its shape.
        originalDrawable.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP);
        fab.setImageDrawable(originalDrawable);

        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                advance();
            }
        });

        // Keeps the button drawn above the text and the ad container.
        fab.bringToFront();

        // Banner ADs
        adContainer = findViewById(R.id.ad_view_container);
        if (!noAds) {
            adView = new AdView(this);
            adContainer.addView(adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // After a successful load, the ad area turns black.
                    adContainer.setBackgroundColor(Color.BLACK);
                }
            });
            // Waiting for layout means the window width is known when getAdSize runs.
            adContainer.getViewTreeObserver().addOnGlobalLayoutListener(() -> loadAdOnce());
        }

        // For this plan, a video button opens a playlist entry chosen by dayIndex: days 0 to 4
        // each have their own entry, and any other day falls back to the default entry.
        if (planCode.contentEquals("temorxmedo")) {
            Button videoDevocional = (Button) findViewById(R.id.video_devocional);
            videoDevocional.setVisibility(View.VISIBLE);
            videoDevocional.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String link;
                    switch (dayIndex) {
                        case 0:
                            link = "https://www.youtube.com/watch?v=FvW0sFxWDZU&list=PL25KXurRSuKjXlJdDlIZaydNLXApvkBaZ&index=2";
                            break;
                        case 1:
                            link = "https://www.youtube.com/watch?v=FvW0sFxWDZU&list=PL25KXurRSuKjXlJdDlIZaydNLXApvkBaZ&index=3";
                            break;
                        case 2:
                            link = "https://www.youtube.com/watch?v=FvW0sFxWDZU&list=PL25KXurRSuKjXlJdDlIZaydNLXApvkBaZ&index=4";
                            break;
                        case 3:
                            link = "https://www.youtube.com/watch?v=FvW0sFxWDZU&list=PL25KXurRSuKjXlJdDlIZaydNLXApvkBaZ&index=5";
                            break;
                        case 4:
                            link = "https://www.youtube.com/watch?v=FvW0sFxWDZU&list=PL25KXurRSuKjXlJdDlIZaydNLXApvkBaZ&index=6";
                            break;
                        default:
                            link = "https://www.youtube.com/watch?v=yw9Fi9Nk0RA&list=PL25KXurRSuKjXlJdDlIZaydNLXApvkBaZ&index=1";
                            break;
                    }
                    ThemeHelper.openUrl(context, link, getString(R.string.devocional_pro));
                }
            });
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            // Releases the banner's resources with the activity.
            adView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow enabled in onCreate behaves like Back.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            // Pauses the banner while the screen is not in the foreground; onResume restarts it.
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    public void advance() {

        // Marca item como lido
        if (items != null) {
            // The read flag's key is plan_day_step, for example "p_3_1"; commit writes it
            // synchronously before any screen change.
            prefsEditor.putBoolean(planCode + "_" + dayIndex + "_" + index, true);
            prefsEditor.commit();
            index++;
            // When a next step exists, its screen is opened; otherwise the day is complete.
            if (index < itemCount) {
                String nameCod = items.get(index).getNamecod();
                // An unknown or missing type falls back to the reader, as on the other step screens.
                Intent intent = new Intent(this, NewPlanoTexto.class);
                Log.v("PlanoLog",String.valueOf(nameCod));
                if (nameCod != null) {
                    if ("texto".contentEquals(nameCod) ) {
                        Log.v("PlanoLog",nameCod);
                        intent = new Intent(this, DevPlanoTextoActivity.class);
                    }
                    if ("versiculo".contentEquals(nameCod)) {
                        intent = new Intent(this, NewPlanoTexto.class);
                    }
                    if ("video".contentEquals(nameCod)) {
                        intent = new Intent(this, VideoPlanoActivity.class);
                    }
                    if ("imagem".contentEquals(nameCod)) {
                        intent = new Intent(this, ImagemPlanoActivity.class);
                    }
                }
                // The next screen receives the same plan, day, list and notification day, with the
                // step index now incremented.
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, planCode);
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, dayIndex);
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, index);
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_NOTIFY_INDEX, notifyIndex);
                intent.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, items);
                // The no-animation flag, together with the custom options, means only the slide-in
                // and slide-out animations are shown.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent, ActivityOptions
                        .makeCustomAnimation(context, R.anim.anim_slide_in_left,
                                R.anim.anim_slide_out_left).toBundle());
                // Finishing each step keeps finished steps off the back stack.
                finish();
            } else {
                // Only the day that matches notifyIndex cancels the plan's alarm.
                if (dayIndex == notifyIndex) {
                    cancelNotification(planCode, "", "", false);
                }
                // Moves index back to the last valid step.
                index--;
                finish();
            }
        } else {
            // Without a list, the key records the whole day, for example "p_devotional_3".
            prefsEditor.putBoolean(planCode + "_devotional_" + dayIndex, true);
            prefsEditor.commit();
            // Without a list, it returns to NewPlanoTexto for the same day and step.
            Intent intent = new Intent(this, NewPlanoTexto.class);
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, planCode);
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, dayIndex);
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, index);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        }
    }
}
