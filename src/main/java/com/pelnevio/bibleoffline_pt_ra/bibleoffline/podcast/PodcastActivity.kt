/*
 * Shows a one-column list of podcast cards built from two parallel resource arrays, and opens the
 * tapped show either in an installed app through a deep link or in a web page through
 * ThemeHelper.openUrl. onCreate reads the theme mode and the ad-purchase flag from the "Options"
 * preferences and applies the theme before inflating the layout. Only when ads were not bought
 * does it add a banner AdView, which loads once its container has been laid out. The pause, resume
 * and destroy overrides reach the AdView only if it was created, because it is a lateinit field
 * left unset for users who bought ad removal.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.podcast

import android.app.backup.BackupManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.TypedArray
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.podcast.adapter.PodcastAdapter
import com.pelnevio.bibleoffline_pt_kja.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import app.model.CardInfo

class PodcastActivity : AppCompatActivity() {

    private var preferences: SharedPreferences? = null
    /**
     * Theme mode read from "modo"; 0 keeps the default theme and any value of 1 or more selects
     * one through ThemeHelper.
     */
    private var mode = 0
    /**
     * Null until onCreate reads it; ad setup runs only when it is false.
     */
    private var adsPurchased: Boolean? = null
    private lateinit var adView: AdView
    /**
     * The global layout listener fires on every layout pass, so this flag lets the ad load only on
     * the first one.
     */
    private var adLoaded = false

    /**
     * Converts the container width from pixels to dp, falling back to the screen width while the
     * container is still unmeasured (width 0). For example, 1080 px at density 2.625 gives 411 dp,
     * and the adaptive banner API picks a height for that width in the current orientation.
     */
    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = findViewById<FrameLayout>(R.id.ad_view_container).width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        val adWidth = (adWidthPixels / density).toInt()

        // Get Adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Must run after layout, because getAdSize reads the container's measured width.
     */
    private fun loadAd() {
        // Set the ad unit ID and size on the AdView.
        adView.adUnitId = getString(R.string.banner_devocionais)
        adView.adSize = getAdSize()

        // Start loading the ad in the background.
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    private fun setupPodcastList() {
        // The loop runs over the names, so each name needs an image at the same index in
        // podcast_img; an entry that is not a resource reference yields -1.
        val podcastsNames: Array<String> = resources.getStringArray(R.array.podcast)
        val ta: TypedArray = resources.obtainTypedArray(R.array.podcast_img)
        val podcastList = ArrayList<CardInfo>()
        for (i in podcastsNames.indices) {
            podcastList.add(CardInfo(ta.getResourceId(i, -1), podcastsNames[i], podcastsNames[i], -2))
        }
        // The TypedArray must be released once the ids are read; the ids themselves stay usable.
        ta.recycle()

        // Inside apply, this is podcastList, which becomes the adapter's data; the activity is
        // reached through this@PodcastActivity.
        podcastList.apply {
            findViewById<RecyclerView>(R.id.podcastList)?.setHasFixedSize(true)

            // A grid with span count 1 acts as a single vertical column, and the divider takes the
            // same orientation.
            val layoutManager = GridLayoutManager(this@PodcastActivity, 1).apply {
                orientation = GridLayoutManager.VERTICAL
            }
            findViewById<RecyclerView>(R.id.podcastList)?.layoutManager = layoutManager

            val dividerItemDecoration = DividerItemDecoration(this@PodcastActivity, layoutManager.orientation)
            findViewById<RecyclerView>(R.id.podcastList)?.addItemDecoration(dividerItemDecoration)

            findViewById<RecyclerView>(R.id.podcastList)?.isNestedScrollingEnabled = false
            // The destination is chosen by the card's image resource id, not by its name; a card
            // whose image matches none of the four drawables does nothing.
            findViewById<RecyclerView>(R.id.podcastList)?.adapter = PodcastAdapter(this, context = this@PodcastActivity) { itemDto, _ ->
                val pm: PackageManager = packageManager
                var app = true // Spotfy is installed
                var app2 = true // Deezer is installed
                // getPackageInfo throws NameNotFoundException when the package is absent, which is
                // what clears the flag. Both lookups run on every tap, whichever card it was.
                try {
                    pm.getPackageInfo("com.spotify.music", 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    app = false // Spotfy is NOT installed
                }
                try {
                    pm.getPackageInfo("deezer.android.app", 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    app2 = false // Deezer is NOT installed
                }
                if (itemDto.imageInt == R.drawable.ic_new_spotify) {
                    if (app == true) {
                        val spotify = Intent(Intent.ACTION_VIEW)
                        spotify.data = Uri.parse("spotify:show:1oPpsdhC8TKSyBH9VDD0uM")

                        // EXTRA_REFERRER exists from API 17 (JELLY_BEAN_MR1) on, so it is added
                        // only there; it names this package as the sender.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            spotify.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://$packageName"))
                        }

                        startActivity(spotify)
                    } else {
                        // Without Spotify installed, the same show opens as a web page instead of
                        // the deep link.
                        ThemeHelper.openUrl(this@PodcastActivity, "https://open.spotify.com/show/1oPpsdhC8TKSyBH9VDD0uM", getString(R.string.menu_podcast))
                    }
                }
                if (itemDto.imageInt == R.drawable.ic_new_googlepodcast) {
                    // The feed parameter is a fixed string passed through unchanged.
                    val google = "https://podcasts.google.com/?feed=aHR0cHM6Ly9hbmNob3IuZm0vcy8xMGJiNjFiNC9wb2RjYXN0L3Jzcw%3D%3D"
                    ThemeHelper.openUrl(this@PodcastActivity, google, getString(R.string.menu_podcast))
                }
                if (itemDto.imageInt == R.drawable.ic_new_podanchor) {
                    val google = "https://anchor.fm/bibliacast-jfa"
                    ThemeHelper.openUrl(this@PodcastActivity, google, getString(R.string.menu_podcast))
                }
                if (itemDto.imageInt == R.drawable.ic_new_deezer) {
                    if (app2 == true) {
                        val deezer = Intent(Intent.ACTION_VIEW)
                        deezer.data = Uri.parse("deezer://www.deezer.com/show/929752")

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            deezer.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://$packageName"))
                        }

                        startActivity(deezer)
                    } else {
                        // Without Deezer installed, the show opens as a web page.
                        ThemeHelper.openUrl(this@PodcastActivity, "https://www.deezer.com/br/show/929752", getString(R.string.menu_podcast))
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BackupManager(this)

        preferences = getSharedPreferences("Options", AppCompatActivity.MODE_PRIVATE)
        preferences?.edit()

        adsPurchased = preferences?.getBoolean("compra_noads", false)
        // Defaults to 0 when the key was never saved.
        mode = preferences?.getInt("modo", 0)!!
        val versaoAtual = preferences?.getString("versaob", getString(R.string.versaob))

        fun bibliaofflineMode() {//setting Theme
            setTheme(ThemeHelper.themeFor(mode, true))
        }

        // setTheme has to come before setContentView so the inflated views pick up the theme.
        if (mode >= 1) {
            bibliaofflineMode()
        }

        setContentView(R.layout.activity_podcast)

        // getBoolean with a false default never yields null here, so users who bought ad removal
        // skip this block and adView stays uninitialized.
        if (adsPurchased == false) {
            adView = AdView(this)
            findViewById<FrameLayout>(R.id.ad_view_container).addView(adView)
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    // The container turns black only once an ad has actually arrived.
                    findViewById<FrameLayout>(R.id.ad_view_container).setBackgroundColor(Color.BLACK)
                }
            }
            // The listener is never removed, so adLoaded limits loading to the first pass, when
            // the container already has its width.
            findViewById<FrameLayout>(R.id.ad_view_container).viewTreeObserver.addOnGlobalLayoutListener(
                    object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            if (!adLoaded) {
                                adLoaded = true
                                // Call the function to load an ad.
                                loadAd()
                            }
                        }
                    })
        }

        setupPodcastList()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_help, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // adView exists only when ads are shown; touching an unset lateinit throws
        // UninitializedPropertyAccessException.
        if (this::adView.isInitialized) {
            adView.destroy()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home (up) button behaves like back.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.menuhelp -> {
                // The help item opens a fixed web page titled with the podcast menu string.
                ThemeHelper.openUrl(this, "https://bibliajfa.com.br/bibliacast-jfa/", getString(R.string.menu_podcast))
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        if (this::adView.isInitialized) {
            // The ad is paused before super.onPause, mirroring onResume, where it resumes after
            // super.onResume.
            adView.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (this::adView.isInitialized) {
            adView.resume()
        }
    }
}
