/*
 * Shows a contact screen of links and actions, styled from the "Options" preferences: theme mode,
 * selected Bible version and an ad-free purchase flag. onCreate picks the theme before inflating
 * the layout, colours the collapsing toolbar by mode and puts the installed version name into the
 * title. Unless ad-free, it adds an adaptive banner that is requested once, after the first layout
 * pass, guarded by adRequested. rowClick maps a tapped view's id to a helper that opens a web page
 * through ThemeHelper.openUrl, starts an email chooser, or tries a native app or store intent
 * before falling back to the web. The lifecycle callbacks forward pause, resume and destroy to the
 * AdView only when one was created.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.contact;

import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;
import java.util.Objects;

public class ContactActivity extends AppCompatActivity
{
    /**
     * Holds "1" until onCreate reads the package version name; the email body uses whatever value
     * is current when it is sent.
     */
    String appVersion = "1";
    /**
     * Read from the "versaob" preference, with a string resource as the default; used only in the
     * support email body.
     */
    String bibleVersion;
    private SharedPreferences preferences;
    /**
     * Value of the "modo" preference: 0 keeps the default theme and uses a black collapsed title,
     * while 1 or more picks a theme through ThemeHelper.themeFor and keeps the toolbar white.
     */
    Integer mode;
    /**
     * When true, no AdView is created, so adView stays null and every lifecycle guard skips it.
     */
    Boolean noAds;

    private FrameLayout adContainer;
    private AdView adView;
    /**
     * The global layout listener can fire on every layout pass, so this flag keeps the banner
     * request to a single call.
     */
    private Boolean adRequested = false;

    /**
     * The flag is set before loading, so layout passes triggered while the ad loads return at once
     * instead of requesting again.
     */
    private void loadAdOnce() {
        if (!adRequested) {
            adRequested = true;
            loadBannerAd();
        }
    }

    /**
     * The ad unit id and size have to be on the AdView before loadAd is called, so the order of
     * these steps matters.
     */
    private void loadBannerAd() {
        // Get Ad size according to device screen size
        AdSize adSize = getAdSize();
// Set Ad Unit ID
        adView.setAdUnitId(getString(R.string.banner_vazios));
// Set the adSize
        adView.setAdSize(adSize);

        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * Upper-cases only the first character and leaves the rest as it is; null or empty gives "".
     * Example: "acme" becomes "Acme", and "Acme" is returned unchanged.
     */
    private String capitalize(String str) {
        if(str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if(Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * The adaptive banner API takes its width in density-independent pixels, so the pixel width is
     * divided by the screen density.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Example: 1080 pixels at density 3.0 gives 360 dp; the cast truncates, so 1080 / 2.75 =
        // 392.7 becomes 392.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    protected void openAdsInfo() {
        ThemeHelper.openUrl(this, "https://drive.google.com/file/d/0000000000000000000000000000000000/view", getString(R.string.anuncie));
    }

    /**
     * Uses the Portuguese blog when the default locale's language code contains "pt" and the other
     * blog otherwise; any exception is swallowed, so a failed tap does nothing.
     */
    protected void openBlog() {
        try {
            if (Locale.getDefault().getLanguage() != null) {
                if (Locale.getDefault().getLanguage().contains("pt")) {
                    ThemeHelper.openUrl(this, "https://scripturesite.example/posts/", "Blog");
                } else {
                    ThemeHelper.openUrl(this, "https://readerapp.example/blog/", "Blog");
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * The message/rfc822 type steers the chooser toward email apps. The body carries app version,
     * device name and Bible version so a support reply can tell which build and text the user has.
     * If no app can take the intent, a snackbar shows the failure text instead.
     */
    protected void sendEmail() {
        String[] TO = {"contato@scripturesite.example"};

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - Android");
        String text =
                        "App version: " + appVersion + "\n" +
                        "Device name: " + getDeviceName() + "\n" +
                        "Bible version: " + bibleVersion + "\n\n";

        emailIntent.putExtra(Intent.EXTRA_TEXT, text);

        try {
            startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
        } catch (ActivityNotFoundException ex) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.send_email_fail), Snackbar.LENGTH_LONG).show();
        }
    }

    protected void openFaq() {
        ThemeHelper.openUrl(this, "https://readerapp.example/faq-novo/", "FAQ");
    }

    protected void openFacebook() {
        ThemeHelper.openUrl(this, "https://touch.facebook.com/ScriptureSite", "Facebook");
    }

    protected void openGooglePlus() {
        ThemeHelper.openUrl(this, "https://plus.google.com/communities/100000000000000000000", "Google Plus");
    }

    /**
     * Targeting the app's package with the "_u" path opens the profile in the installed app; when
     * that app is missing, ActivityNotFoundException sends the user to the web profile.
     */
    protected void openInstagram() {
        Uri uri = Uri.parse("https://instagram.com/_u/scripturesite");
        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

        likeIng.setPackage("com.instagram.android");

        try {
            startActivity(likeIng);
        } catch (ActivityNotFoundException anfe) {
            ThemeHelper.openUrl(this, "https://instagram.com/scripturesite", "Instagram");
        }
    }

    protected void openPrivacyPolicy() {
        ThemeHelper.openUrl(this, "https://readerapp.example/privacy/", getString(R.string.privacy_policy));
    }

    /**
     * Any exception triggers the fallback, and the web store link uses the same package name as
     * the market link.
     */
    protected void rateApp() {
        try {
            // The market scheme needs a store app. Without one the store page opens on the web.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            startActivity(i);
        }
        catch (Exception e) {
            ThemeHelper.openUrl(this, "https://play.google.com/store/apps/details?id=" + getPackageName(), getString(R.string.avaliar_p6));
        }
    }

    protected void openTerms() {
        ThemeHelper.openUrl(this, "https://readerapp.example/terms/", getString(R.string.terms_use));
    }

    protected void openTwitter() {
        ThemeHelper.openUrl(this, "https://twitter.com/scripturesite", "Twitter");
    }

    protected void openYoutube() {
        ThemeHelper.openUrl(this, "https://www.youtube.com/channel/UC0000000000000000000000", "Youtube");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BackupManager bm = new BackupManager(this);

        // Preferences are read before setTheme, and setTheme runs before setContentView so the
        // inflated views pick up the chosen theme.
        preferences = getSharedPreferences("Options", MODE_PRIVATE);
        bibleVersion = preferences.getString("versaob", getString(R.string.versaob));
        mode = preferences.getInt("modo", 0);
        noAds = preferences.getBoolean("compra_noads", false);

        if (mode >= 1)
            setTheme(ThemeHelper.themeFor(mode, false));

        setContentView(R.layout.activity_contact);

        Toolbar toolbar = (Toolbar) findViewById(com.tappx.sdk.android.R.id.toolbar);
        setSupportActionBar(toolbar);
        // Swallows the failure when no support action bar is available, so the screen still opens
        // without an up arrow.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch (Exception e) {
        }
        // If a view is missing or the navigation icon is null, requireNonNull throws and all
        // toolbar styling is skipped without error.
        try {
            CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
            AppBarLayout appBarLayout = (AppBarLayout)findViewById(R.id.app_bar);

            if (mode == 0) {
                collapsingToolbar.setExpandedTitleColor(Color.WHITE);
                collapsingToolbar.setCollapsedTitleTextColor(Color.BLACK);
                Objects.requireNonNull(toolbar.getNavigationIcon()).setColorFilter(
                        Color.WHITE, PorterDuff.Mode.SRC_ATOP);

                collapsingToolbar.setCollapsedTitleTextColor(Color.BLACK);

                // Darken the navigation icon once the toolbar is mostly collapsed
                appBarLayout.addOnOffsetChangedListener((appBarLayout1, verticalOffset) -> {
                    Log.v("contato", verticalOffset+"");
                    // verticalOffset is 0 when the bar is fully expanded and grows more negative
                    // as it collapses; past 170 pixels the icon turns black to match the black
                    // collapsed title, and it turns white again when the bar expands.
                    if (verticalOffset < -170) {
                        Objects.requireNonNull(toolbar.getNavigationIcon()).setColorFilter(
                                Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                    } else {
                        Objects.requireNonNull(toolbar.getNavigationIcon()).setColorFilter(
                                Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    }
                });
            } else {
                collapsingToolbar.setExpandedTitleColor(Color.WHITE);
                collapsingToolbar.setCollapsedTitleTextColor(Color.WHITE);
                Objects.requireNonNull(toolbar.getNavigationIcon()).setColorFilter(
                        Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }


        }
        catch (Exception e) {
        }

        try{
            // The version name replaces the default "1" and is formatted into the title; on
            // NameNotFoundException both the default and the layout title stay.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            setTitle(String.format(getString(R.string.changelog_title1), appVersion));
        }
        catch(PackageManager.NameNotFoundException e){}

        adContainer = findViewById(R.id.ad_view_container);

        // Ads are shown only when the ad-free purchase flag is unset.
        if (!noAds) {
            adView = new AdView(this);
            adContainer.addView(adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The container gets its black background only once an ad has actually filled
                    // it.
                    adContainer.setBackgroundColor(Color.BLACK);
                }
            });
            // The listener is never removed, so it runs on every layout pass, which is why it goes
            // through loadAdOnce.
            adContainer.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
// Request an ad once the width is known, if the container is visible.
            loadAdOnce();
        });
        }
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // The AdView is destroyed before super.onDestroy, and only when one was created.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Called when returning to the activity.
     */
    @Override
    public void onResume() {
        // The ad resumes before super.onResume, while onPause below pauses it after super.onPause.
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    /**
     * Called when leaving the activity.
     */
    @Override public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Public and takes a View so the layout can bind rows to it; the id chooses the action, and
     * ids not listed are ignored.
     */
    public void rowClick (View v) {
        switch (v.getId()) {
            case R.id.blog:
                openBlog();
                break;
            case R.id.mail:
                sendEmail();
                break;
            case R.id.faq:
                openFaq();
                break;
            case R.id.facebook:
                openFacebook();
                break;
            case R.id.twitter:
                openTwitter();
                break;
            case R.id.instagram:
                openInstagram();
                break;
            case R.id.googleplus:
                openGooglePlus();
                break;
            case R.id.youtube:
                openYoutube();
                break;
            case R.id.privacy:
                openPrivacyPolicy();
                break;
            case R.id.rate:
                rateApp();
                break;
            case R.id.termos:
                openTerms();
                break;
            case R.id.anuncie:
                openAdsInfo();
                break;
        }
    }

    /**
     * Example: manufacturer "maker" and model "M1" give "Maker M1". A model "maker M1" starts with
     * the manufacturer, so only the model is used, giving "Maker M1". startsWith is
     * case-sensitive, so "Maker M1" with manufacturer "maker" would give "Maker Maker M1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
}
