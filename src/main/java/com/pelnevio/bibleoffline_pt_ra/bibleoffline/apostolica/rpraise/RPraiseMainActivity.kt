/*
 * Shows a searchable list of songs downloaded as JSON, with an optional banner ad below it.
 * onCreate applies the stored theme, sets up a vertical list and starts a background download that
 * turns each hymnbook's songs into ReadingNote entries, then hands them to the adapter on the UI
 * thread. Typing in the search box filters the full list, kept in songs, by number or title and
 * pushes the result into the adapter; collapsing the search restores the full list. The banner is
 * created only when the stored no-ads flag is false and is requested once after the first layout
 * pass. It is then paused, resumed and destroyed along with the activity.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.rpraise

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.ui.adapters.StudiesAdapter2
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.model.Hymnbook
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import app.model.ReadingNote
import java.net.URL
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class RPraiseMainActivity : AppCompatActivity(), SearchView.OnQueryTextListener {
    private var prefs: SharedPreferences? = null
    private var mode = 0
    /**
     * Read from the "compra_noads" preference; the ad view is built only when this is exactly
     * false.
     */
    private var adsRemoved: Boolean? = null
    private var adapter: StudiesAdapter2? = null
    /**
     * Full, unfiltered song list used as the source for every search; it stays null until the
     * download has finished.
     */
    private var songs: MutableList<ReadingNote>? = null
    private var recyclerView: RecyclerView? = null
    private var letterView: TextView? = null
    private var floatButton: FloatingActionButton? = null
    private lateinit var adView: AdView
    /**
     * Guards against requesting the banner more than once, because the global layout listener
     * fires on every layout pass and is never removed.
     */
    private var adRequested = false
    /**
     * loadSongs overwrites this with a value built from ThemeHelper.baseUrl() before reading it.
     */
    private var url = "https://cdn.hymnsapp.example/res/xml/renascerpraise.json"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BackupManager(this)
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE)
        prefs?.edit()
        adsRemoved = prefs?.getBoolean("compra_noads", false)
        mode = prefs?.getInt("modo", 0)!!
        prefs?.getString("versaob", getString(R.string.versaob))
        // The theme must be set before setContentView so the layout inflates with it; mode 0 keeps
        // the manifest theme.
        if (mode >= 1) {
            setTheme(ThemeHelper.themeFor(mode, true))
        }
        setContentView(R.layout.activity_temas_main)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        recyclerView = findViewById<View>(R.id.temasList) as RecyclerView
        recyclerView?.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView?.layoutManager = layoutManager
        loadSongs()
        letterView = findViewById<View>(R.id.letterFloat) as TextView
        floatButton = findViewById<View>(R.id.floatButton) as FloatingActionButton
        floatButton?.show()
        letterView?.visibility = View.GONE
        if (adsRemoved == false) {
            adView = AdView(this)
            adView.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    findViewById<FrameLayout>(R.id.ad_view_container).setBackgroundColor(Color.BLACK)
                }
            })
            findViewById<FrameLayout>(R.id.ad_view_container).addView(adView)
            // Waits for layout so the container has a measured width when adSize computes the
            // banner width.
            findViewById<FrameLayout>(R.id.ad_view_container).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (!adRequested) {
                        adRequested = true
                        loadBannerAd()
                    }
                }
            })
        }
        findViewById<ProgressBar>(R.id.progressBarCenter).visibility = View.GONE
    }

    private fun loadSongs() {
        doAsync {
            val loaded: MutableList<ReadingNote> = ArrayList()
            url = ThemeHelper.baseUrl() + "/res/xml/renascerpraise.json"
            // A failed read or a body that is not the songbook JSON is reported, and the list stays empty.
            val array = try {
                val text = URL(url).readText()
                val gson = Gson()
                gson.fromJson(text, Array<Hymnbook>::class.java)
            } catch (e: Exception) {
                uiThread { Toast.makeText(it, R.string.unknown_error, Toast.LENGTH_LONG).show() }
                // Leaving here skips the uiThread block below, so the adapter stays null and
                // search changes have no effect.
                return@doAsync
            }
            // all songs of one hymnbook share the same "RP" number
            var counter = 1
            if (array != null) {
                for (hymnbook in array) {
                    for (musica in hymnbook.musicas) {
                        val note = ReadingNote()
                        note.verses = ThemeHelper.formatLyrics(musica.letra)
                        note.title = musica.titulo
                        // Example: hymnbooks with 3 and 2 songs give RP1, RP1, RP1, RP2, RP2.
                        note.nota = "RP$counter"
                        loaded.add(note)
                    }
                    counter++
                }
            }
            // The list and the adapter are assigned together on the UI thread, so the search
            // handlers see them only once both are set.
            uiThread {
                songs = loaded
                adapter = StudiesAdapter2(songs, applicationContext)
                recyclerView?.adapter = adapter
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_temas_biblia, menu)
        val light = ThemeHelper.isDarkMode(mode)
        // When ThemeHelper.isDarkMode returns true for the stored mode, every menu icon is tinted
        // white.
        if (light) {
            val N = menu.size()
            for (i in 0 until N) {
                val item = menu.getItem(i)
                val tempDrawable = item.icon
                if (tempDrawable != null) {
                    // Drawables loaded from the same resource share state, so mutate keeps this
                    // tint from reaching other uses of the icon.
                    tempDrawable.mutate()
                    tempDrawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
                }
            }
        }
        val item = menu.findItem(R.id.action_search)
        val searchView = item.actionView as SearchView
        searchView.setOnQueryTextListener(this)
        item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                // Restores the full list after a filtered search is closed.
                adapter?.setItems(songs)
                return true
            }
        })
        return true
    }

    /**
     * Matches the query as a case-insensitive substring of the song number or the title. For
     * example, "rp1" matches both "RP1" and "RP12", and an empty query keeps every song. A null
     * list gives an empty result.
     */
    private fun filterSongs(models: List<ReadingNote>?, query: String): List<ReadingNote> {
        var query = query
        query = query.lowercase()
        val filteredModelList: MutableList<ReadingNote> = ArrayList()
        if (models != null) {
            for (model in models) {
                val note = model.nota.lowercase()
                val title = model.title.lowercase()
                if (note.contains(query) || title.contains(query)) {
                    filteredModelList.add(model)
                }
            }
        }
        return filteredModelList
    }

    /**
     * Width in dp for an anchored adaptive banner. The container width is used once it has been
     * laid out; otherwise the screen width is used. Example: width 0, screen 1080 px, density 2.75
     * gives 1080 / 2.75 = 392.7, truncated to 392.
     */
    private val adSize: AdSize
        get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            val adWidthPixels = findViewById<FrameLayout>(R.id.ad_view_container).width.toFloat()
            val adWidth = ((if (adWidthPixels == 0f) outMetrics.widthPixels.toFloat() else adWidthPixels) / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    /**
     * Runs only from the layout listener, after adView has been created, so the lateinit property
     * is set.
     */
    private fun loadBannerAd() {
        adView.adUnitId = getString(R.string.banner_hinarios)
        adView.setAdSize(adSize)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    /**
     * Gives outside callers the song list view; it is null until onCreate has run.
     */
    fun getRecyclerView(): RecyclerView? {
        return recyclerView
    }

    override fun onDestroy() {
        // adView is only created when ads are shown, so each lifecycle hook checks initialization
        // before touching it.
        if (::adView.isInitialized) {
            adView.destroy()
        }
        super.onDestroy()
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
        if (::adView.isInitialized){
            adView.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (::adView.isInitialized) {
            adView.resume()
        }
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Returning false leaves the submit to the SearchView's default handling; filtering
        // already happens as the text changes.
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // Always filters the full list rather than the shown one, so deleting characters widens
        // the results again.
        val filteredModelAppList = filterSongs(songs, newText)
        adapter?.setItems(filteredModelAppList)
        return true
    }
}
