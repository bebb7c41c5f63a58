package com.pelnevio.hinario

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.hinario.tabs.TabsPagerAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.tabs.TabLayout
import com.google.android.play.core.splitcompat.SplitCompat

/**
 * Hosts the pages of TabsPagerAdapter in a ViewPager with a TabLayout, plus a banner unless
 * "compra_noads" is set.
 */
class HinarioTabMainActivity : AppCompatActivity() {
    private var prefs: SharedPreferences? = null
    private var mode = 0
    private var noAds = false
    private var adReady = false


    private fun loadAd() {
        // Set unit ID.
        adView.adUnitId = getString(R.string.banner_vazios)

        // Set ad size.
        adView.adSize = computeAdSize()

        // Load ad.
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    /**
     * Determine the width to use for the ad.
     * This method creates and returns an ad size for an anchored adaptive banner
     * with the width of the ad container, or of the screen if it is not laid out yet.
     */
    private fun computeAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = findViewById<FrameLayout>(R.id.ad_view_container).width.toFloat()

        // If the ad hasn't been laid out, default to the full screen width
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        // Converts pixels to dp for the adaptive size. For example, 720 px at density 2.0 gives
        // 360.
        val adWidth = (adWidthPixels / density).toInt()

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private lateinit var adView: AdView

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        SplitCompat.install(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", MODE_PRIVATE)
        val prefsEditor = prefs?.edit()
        // When true no AdView is created, and adView stays uninitialized for the rest of the
        // activity.
        noAds = prefs?.getBoolean("compra_noads", false) ?: false
        // getSharedPreferences does not return null, so the assertion holds here.
        mode = prefs?.getInt("modo", 0)!!
        prefs?.getString("versaob", getString(R.string.versaob))

        // Mode 0 keeps the manifest theme. The theme must be set before setContentView to apply to
        // the inflated views.
        if (mode >= 1) setTheme(
            ThemeHelper.themeFor(
                mode, true
            )
        )

        setContentView(R.layout.activity_hinario_tab_main)


        val managerFragment: FragmentManager = supportFragmentManager
        val tabsAdapter = TabsPagerAdapter(this, managerFragment)
        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        viewPager.adapter = tabsAdapter
        val tabs = findViewById<TabLayout>(R.id.tabs)
        // Builds one tab per adapter page and keeps tab selection and swiping in sync.
        tabs.setupWithViewPager(viewPager)

        setTitle(getString(R.string.hinarios_menu))

        if (!noAds) {

            // Create an AdView and put it in the layout.
            adView = AdView(this)

            // Set a listener for when ads load.
            adView.adListener = (object : AdListener() {
                override fun onAdLoaded() {
                    findViewById<FrameLayout>(R.id.ad_view_container)
                        .setBackgroundColor(Color.BLACK)
                }
            })

            // Add the AdView to the activity's view hierarchy.
            findViewById<FrameLayout>(R.id.ad_view_container).addView(adView)

            // Invoke loadAd() for only the first time.
            findViewById<FrameLayout>(R.id.ad_view_container).viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    // Runs on every layout pass; adReady makes loadAd run once, after the
                    // container is measured.
                    override fun onGlobalLayout() {
                        if (!adReady) {
                            adReady = true
                            // This time, we can get the size of the container view
                            loadAd()

                        }
                    }
                })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only present when ads were enabled in onCreate.
        if (::adView.isInitialized) {
            adView.destroy()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        if (::adView.isInitialized) {
            adView.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (::adView.isInitialized) {
            adView.resume()
        }
    }
}
