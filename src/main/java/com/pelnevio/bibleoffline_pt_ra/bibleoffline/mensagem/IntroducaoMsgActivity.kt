/*
 * Shows either a book's introduction or the preface, read as HTML from the bundled Bible database,
 * under a collapsing toolbar with a header image and an optional adaptive banner. onCreate reads
 * the saved options, applies the theme before inflating the layout, colors the toolbar icons,
 * takes the content type from the intent and only then calls loadContent. loadContent opens the
 * database, runs the query and renders the text. The banner exists only when ads were not bought,
 * so every lifecycle hook checks that adView was created before using it.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.mensagem

import android.app.backup.BackupManager
import android.content.SharedPreferences
import android.database.Cursor
import android.database.SQLException
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.DisplayMetrics
import android.util.Log
import android.view.MenuItem
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat

import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.squareup.picasso.Picasso

import java.io.IOException

import app.bible.offline.data.db.helper.BibleDatabaseHelper

class IntroducaoMsgActivity : AppCompatActivity() {
    private var dbHelper: BibleDatabaseHelper? = null
    private var prefs: SharedPreferences? = null
    /**
     * Book code used for the introduction query, the title lookup and the header image name;
     * onCreate replaces this default with the intent extra or the saved book.
     */
    private var book = "01O"
    private var mode = 0
    private var cursor: Cursor? = null
    private var noAds = false
    lateinit var livros : Array<String>
    private var linguaBan = "acf"
    private var fontSize = 18f
    /**
     * Selects the query in loadContent: "introducao" filters that table by book, and any other
     * value reads the prefacio table.
     */
    private var contentType = "introducao"

    private lateinit var adView: AdView
    /**
     * Set on the first global layout so the banner is requested once even though the layout
     * listener keeps firing.
     */
    private var adLayoutDone = false

    /**
     * Adaptive banners need a width in dp. The container width is used, or the screen width if the
     * container has not been measured yet (width 0). For example, 1080 px at density 2.75 gives
     * 392 dp after truncation.
     */
    private fun buildAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        var adWidthPixels = findViewById<FrameLayout>(R.id.ad_view_container).width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Called from the layout listener, not directly from onCreate, so that buildAdSize sees a
     * measured container; the size must be set before loadAd.
     */
    private fun loadAd() {
        adView.adUnitId = getString(R.string.banner_versoes)
        adView.adSize = buildAdSize()
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    /**
     * Depends on book and contentType already being set. If creating or opening the database
     * fails, it logs, closes the helper and returns, leaving the text view empty.
     */
    private fun loadContent() {
        dbHelper = BibleDatabaseHelper(this)
        try {
            dbHelper?.createDatabase()
        } catch (e: IOException) {
            Log.e("introducao", "Unable to create database", e)
            dbHelper?.close()
            return
        }
        try {
            dbHelper?.openDatabase()
        } catch (e: SQLException) {
            Log.e("introducao", "Unable to open database", e)
            dbHelper?.close()
            return
        }
        val bd = dbHelper?.writableDatabase
        // The introduction is filtered by book code with a bound argument; the preface query has
        // an empty selection, so it returns every row.
        cursor = if (contentType == "introducao") {
            bd?.query(
                "introducao",
                arrayOf("texto"),
                "livro = ?",
                arrayOf(book),
                null,
                null,
                null
            )
        } else {
            bd?.query(
                "prefacio",
                arrayOf("texto"),
                "",
                null,
                null,
                null,
                null
            )
        }
        var texto = ""
        
        val result = cursor?.count ?: 0
        // Each pass overwrites texto, so only the last row is shown; with three rows it shows row
        // index 2, and with none the text is just the padding breaks.
        for (i in 0 until result) {
            cursor?.moveToPosition(i)
            texto = cursor?.getString(0) ?: ""
        }
        cursor?.close()
        dbHelper?.close()
        texto += "<br><br><br><br><br><br>"
        // FROM_HTML_MODE_LEGACY needs API 24; older devices use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            findViewById<TextView>(R.id.texto_interno).text = Html.fromHtml(texto, Html.FROM_HTML_MODE_LEGACY)
        else findViewById<TextView>(R.id.texto_interno).text = Html.fromHtml(texto)
        findViewById<TextView>(R.id.texto_interno).textSize = fontSize
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        BackupManager(this)
        prefs = getSharedPreferences("Options", 0)
        prefs?.edit()
        // Mode 0 is the default theme; it is kept unless the saved mode is 1 or more.
        mode = prefs?.getInt("modo", 0) ?: 1
        // The book picker passes the chosen book; without it, the book being read.
        book = intent.getStringExtra("livro") ?: prefs?.getString("livro", "01O") ?: "01O"
        linguaBan = prefs?.getString("versaob", getString(R.string.versaob)) ?: "acf"
        noAds = prefs?.getBoolean("compra_noads", false) ?: false
        livros = ThemeHelper.bookNames(linguaBan, this)
        fontSize = prefs?.getFloat("fonte", 18f) ?: 18f
        // setTheme has to come before setContentView, or the layout is inflated with the manifest
        // theme.
        if (mode >= 1)
            setTheme(ThemeHelper.themeFor(mode, false))
        setContentView(R.layout.activity_introducao_msg)
        val toolbar = findViewById<Toolbar>(R.id.toolbar);
        setSupportActionBar(toolbar)
        try {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        } catch (_: Exception) {
        }
        val toolBarLayout = findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)
        val appBarLayout = findViewById<AppBarLayout>(R.id.app_bar)
        // In mode 0 the arrow and overflow icons follow the collapse state. They turn black once
        // the bar has scrolled more than 200 px up (offset below -200) and white otherwise. New
        // drawables are loaded on every offset change.
        if (mode == 0) {
            toolBarLayout.setCollapsedTitleTextColor(Color.BLACK)
            toolBarLayout.setExpandedTitleColor(Color.WHITE)
            appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
                override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                    val drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_white_black_24dp, null)
                    if (verticalOffset < -200) {
                        Log.v("introducao", Integer.toString(verticalOffset) + " - 1")
                        drawable!!.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP)
                        supportActionBar!!.setHomeAsUpIndicator(drawable)
                        val drawable2 = ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_white_black_24dp, null)
                        drawable2!!.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP)
                        toolbar.overflowIcon = drawable2
                    } else {
                        Log.v("introducao", Integer.toString(verticalOffset) + " - 2")
                        drawable!!.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP)
                        supportActionBar!!.setHomeAsUpIndicator(drawable)
                        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                        val drawable2 = ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_white_black_24dp, null)
                        drawable2!!.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP)
                        toolbar.overflowIcon = drawable2
                    }
                }
            })
        } else {
            // -0x1 is 0xFFFFFFFF, so in the other modes the collapsed title is white like the
            // expanded one and the arrow stays white.
            toolBarLayout.setCollapsedTitleTextColor(-0x1)
            toolBarLayout.setExpandedTitleColor(Color.WHITE)
            val drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_white_black_24dp, null)
            drawable!!.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP)
            supportActionBar!!.setHomeAsUpIndicator(drawable)
        }

        // contentType must be read here, before loadContent, because the query depends on it; a
        // missing extra falls back to the introduction.
        val tipo = this.intent
        if (tipo != null)
            contentType = tipo.getStringExtra("tipo") ?: "introducao"

        // obter texto da introducao ou prefacio
        loadContent()

        // When the no-ads purchase flag is set, adView is never assigned, which is why onDestroy,
        // onPause and onResume test isInitialized.
        if (!noAds) {
            adView = AdView(this)
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // The container turns black only after an ad has actually loaded.
                    findViewById<FrameLayout>(R.id.ad_view_container).setBackgroundColor(Color.BLACK)
                }
            }

            val bannerAdContainer = findViewById<FrameLayout>(R.id.ad_view_container)
            bannerAdContainer.addView(adView)

            // load the banner once the container has been laid out and has a width
            bannerAdContainer.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (!adLayoutDone) {
                        adLayoutDone = true
                        loadAd()
                    }
                }
            })
        }

        // The title is the book's name from the version's name list, and the header image is named
        // after the book code. The preface replaces both with a fixed image and title.
        var texto = livros[ThemeHelper.bookIndex(book)]
        val basePath = ThemeHelper.baseUrl()
        var img = basePath + "/res/drawable/introducao/"+book+".jpg"
        if (contentType == "prefacio") {
            img = basePath + "/res/drawable/introducao/msgpt.jpg"
            texto = "A MENSAGEM"
        }
        title = texto
        Picasso.get().load(img).into( findViewById<ImageView>(R.id.imIntroducaoMsg) )
    }


    override fun onDestroy() {
        super.onDestroy()
        // adView only exists when ads are enabled; destroy releases the banner with the activity.
        if (this::adView.isInitialized) {
            adView.destroy()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId;

        // The toolbar up arrow behaves like the back button instead of navigating to a parent
        // activity.
        return if (id == android.R.id.home) {
            this.onBackPressed();true
        } else super.onOptionsItemSelected(item)
    }


    /**
     * The banner is paused and resumed with the activity, again only when it was created.
     */
    override fun onPause() {
        super.onPause()
        if (this::adView.isInitialized)
            adView.pause()
    }

    override fun onResume() {
        super.onResume()
        if (this::adView.isInitialized)
            adView.resume()
    }
}
