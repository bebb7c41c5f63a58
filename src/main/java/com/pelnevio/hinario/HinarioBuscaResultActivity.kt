/*
 * Shows the hymns in one hymnal whose text matches a saved search, with an optional adaptive
 * banner ad beneath them. Every input comes from the "Options" preferences: the search text, the
 * hymnal table name, the theme mode and the no-ads flag. onCreate copies the matches into the
 * parallel lists titles and hinoIds and closes the database. It then hands the titles to a
 * one-column RecyclerView. Tapping a row writes that hymnal and hymn id back into the same
 * preferences and opens HinarioMainActivity, while the ad, when enabled, is loaded on the first
 * layout pass so its container width is known.
 */
package com.pelnevio.hinario

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.database.SQLException
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.MenuItem
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.hinario.adapter.NotesAdapter
import com.pelnevio.hinario.database.DatabaseHelper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.play.core.splitcompat.SplitCompat

import java.io.IOException

class HinarioBuscaResultActivity : AppCompatActivity() {
    /**
     * Opened in onCreate and closed there after the query; onStop and onDestroy close it again if
     * it is present.
     */
    private var dbHelper: DatabaseHelper? = null
    /**
     * Theme mode from the "modo" preference; a value of 1 or more picks a theme through
     * ThemeHelper, while 0 keeps the default theme.
     */
    private var mode = 0

    /**
     * Table name of the hymnal that was searched, written back to preferences when a row is
     * tapped.
     */
    var hinoName: String? = null
    private var cursor: Cursor? = null
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null

    private var noAds = false

    /**
     * Assigned only when ads are on, so every later use checks isInitialized first.
     */
    private lateinit var adView: AdView

    /**
     * Set on the first global layout so loadAd runs once, even though the listener stays
     * registered and fires on later layouts too.
     */
    private var adReady = false

    /**
     * titles, hinoNames and hinoIds are filled in the same order, so index i in each describes the
     * row at adapter position i.
     */
    private val hinoNames: MutableList<String> = ArrayList()
    private val titles: MutableList<String> = ArrayList()
    val hinoIds: MutableList<Int> = ArrayList()
    /**
     * Number of rows shown: the match count, or 1 when the placeholder row is used.
     */
    private var resultCount = 0

    /**
     * Returns an anchored adaptive banner size for the current orientation, in dp, from the
     * container width. For example, a 1080 px container at density 2.75 gives 1080 / 2.75,
     * truncated to 392 dp.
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

        val adWidth = (adWidthPixels / density).toInt()

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }


    /**
     * Needs a laid-out container for computeAdSize to read its width, which is why onCreate calls
     * it from a layout listener rather than directly.
     */
    private fun loadAd() {
        // Set unit ID.
        adView.adUnitId = getString(R.string.banner_vazios)

        // Set ad size.
        adView.adSize = computeAdSize()

        // Load ad.
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }


    override fun onDestroy() {
        if (dbHelper != null) dbHelper!!.close()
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

    override fun onStop() {
        super.onStop()
        // The data has already been copied into the lists, so coming back to the screen needs no
        // open database.
        if (dbHelper != null) dbHelper!!.close()
    }


    /**
     * Installing SplitCompat lets this activity reach code and resources from on-demand Play
     * feature modules.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        SplitCompat.install(this)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", MODE_PRIVATE)
        prefsEditor = prefs?.edit()
        noAds = prefs?.getBoolean("compra_noads", false) ?: false
        // The else branch gives 1 only when there is no preferences object; with preferences
        // present, a missing key gives 0.
        mode = if (prefs != null) {
            prefs!!.getInt("modo", 0)
        } else {
            1
        }
        if (mode >= 1) setTheme(
            ThemeHelper.themeFor(
                mode, true
            )
        )
        setContentView(R.layout.activity_hinario_busca_resultado)
        setTitle(getString(R.string.hinarios_menu))
        Log.e("Tomas", "1")
        dbHelper = DatabaseHelper(this)
        Log.e("Tomas", "2")
        // Failures of createDatabase and openDatabase are swallowed, so the query below runs on
        // whatever database the helper can then provide.
        try {
            dbHelper!!.createDatabase()
        } catch (e: IOException) {

        }

        try {
            dbHelper!!.openDatabase()
        } catch (sqle: SQLException) {
        }

        Log.e("Tomas", "3")
        val pesq = prefs?.getString("textpesq", "") ?: ""
        val bdr = dbHelper!!.writableDatabase
        val columns = arrayOf("id", "titulo", "texto")
        // Commas, plus signs and spaces become SQL wildcards, so "deus amor" turns into
        // "deus%amor" and matches text where those words appear in that order.
        val pesqarr = pesq.replace(",", "%")
        val pesqarr1 = pesqarr.replace("+", "%")
        val pesqarr2 = pesqarr1.replace(" ", "%")
        // The query targets the table named by the "hino" preference, default "cc". The two LIKE
        // patterns, e.g. "deus%amor%" and "% deus%amor%", match text that starts with the search
        // or has it right after a space; "order by id" is carried inside the selection string.
        hinoName = prefs?.getString("hino", "cc")

        // The search text is bound as an argument rather than concatenated into the SQL
        cursor = bdr.query(

            hinoName, columns,
            "texto like ? or texto like ? order by id", arrayOf("$pesqarr2%", "% $pesqarr2%"), null, null, null
        )
        Log.e("Tomas --", (cursor?.count ?: 0).toString())
        // With no match, one row still appears: a fixed result title paired with the hymn id
        // already saved in "hinoid", so tapping it reopens that hymn.
        if (cursor?.count == 0) {
            resultCount = 1
            for (i in 0..0) {
                cursor?.moveToPosition(i)
                titles.add(i, getString(R.string.resultado_hino))
                hinoNames.add(i, hinoName ?: "cc")
                hinoIds.add(i, prefs?.getInt("hinoid", 1) ?: 1)
            }
        } else {
            // Column 0 is id and column 1 is titulo, following the columns array; the id text is
            // parsed to Int for the click handler.
            resultCount = cursor?.count ?: 0
            val range = 0 until resultCount
            for (i in range) {
                cursor?.moveToPosition(i)
                titles.add(i, cursor?.getString(1) ?: "")
                hinoNames.add(i, hinoName ?: "cc")
                val string = cursor?.getString(0) ?: "1"
                hinoIds.add(i, string.toInt())
            }
        }


        // Everything needed later is now in the lists, so the cursor and database are released
        // before the list UI is built.
        cursor?.close()
        dbHelper?.close()
        Log.e("Tomas", "4")


        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        // A one-column grid with vertical orientation lays the rows out as a plain vertical list.
        val layoutManager: LinearLayoutManager = GridLayoutManager(this, 1)
        layoutManager.orientation = RecyclerView.VERTICAL
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        val dividerItemDecoration = DividerItemDecoration(
            this,
            layoutManager.orientation
        )
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            dividerItemDecoration
        )

        Log.e("MyActivity", "Clicked on item  " + titles)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = NotesAdapter(titles, this) { item, position ->
            Log.e(
                "MyActivity",
                "Clicked on item  $item at position $position"
            )
            // position indexes hinoIds, which lines up with the titles given to the adapter; apply
            // saves in the background and dataChanged asks Android to schedule a backup of the
            // changed preferences.
            prefsEditor?.putString("hino", hinoName)
            prefsEditor?.putInt("hinoid", hinoIds[position])
            prefsEditor?.apply()
            backupManager?.dataChanged()
            val launchPreviousActivity =
                Intent(this@HinarioBuscaResultActivity, HinarioMainActivity::class.java)
            startActivity(launchPreviousActivity)

        }

        Log.e("Tomas", "5")
        // When the no-ads purchase flag is set, no AdView is created, which leaves adView
        // uninitialized.
        if (!noAds) {
            // Create an AdView and put it in the layout.
            adView = AdView(this)

            // Set a listener for when ads load.
            adView.adListener = (object : AdListener() {
                override fun onAdLoaded() {
                    // The container background turns black only once an ad has arrived.
                    findViewById<FrameLayout>(R.id.ad_view_container)
                        .setBackgroundColor(Color.BLACK)

                }
            })

            // Add the AdView to the activity's view hierarchy.
            findViewById<FrameLayout>(R.id.ad_view_container).addView(adView)

            // Invoke loadAd() for only the first time.
            findViewById<FrameLayout>(R.id.ad_view_container).viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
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


}
