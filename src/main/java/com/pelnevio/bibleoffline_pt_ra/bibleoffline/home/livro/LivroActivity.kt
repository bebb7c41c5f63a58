/*
 * Lets the user pick a book, then a chapter, then a verse across three ViewPager tabs, and saves
 * each choice to the "Options" SharedPreferences. onCreate reads the stored position and settings,
 * can reorder the book names alphabetically, and counts chapters and verses with grouped queries
 * on the bible table. bookIndexes maps each shown book back to its original position.
 * TabPagerAdapter rebuilds every page on notifyDataSetChanged, so each click handler first updates
 * bookId, chapterCount or verseCount, then notifies the pager and switches tab. A verse click
 * starts one of two main activities. The search view filters the book list by accent-insensitive
 * substring, and an adaptive banner loads after the first layout unless the no-ads flag is set.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.livro

import android.app.backup.BackupManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.database.SQLException
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Display
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.BookListAdapter
import com.pelnevio.bibleoffline_pt_ra.android.resources.CardItem
import com.pelnevio.bibleoffline_pt_ra.android.resources.ChapterNumberAdapter
import com.pelnevio.bibleoffline_pt_ra.android.resources.LetterAvatarDrawable
import com.pelnevio.bibleoffline_pt_ra.android.resources.SlidingTabLayout
import com.pelnevio.bibleoffline_pt_ra.android.resources.StringIndexComparator
import com.pelnevio.bibleoffline_pt_ra.android.resources.TextListAdapter
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.capitulo.IntroCapituloAPOActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe.SubApostolicaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.history.HistoryActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.introducao.IntroducaoGeralActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.mensagem.IntroducaoMsgActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics

import app.bible.offline.data.db.helper.BibleDatabaseHelper

import java.io.IOException
import java.text.Normalizer
import java.util.Arrays
import java.util.Locale

/**
 * Tela principal de navegação Livro/Capítulo/Versículo.
 */
@Suppress("DEPRECATION", "UNCHECKED_CAST")
class LivroActivity : AppCompatActivity(), SearchView.OnQueryTextListener {
    // ── Contexto e preferências ──────────────────────────────────────
    private lateinit var context: Context
    /**
     * Every persisted value lives in the "Options" file; the single editor created in onCreate is
     * reused everywhere, and commit() writes synchronously after each change so a restarted
     * activity reads the new values.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var prefsEditor: SharedPreferences.Editor

    // ── Estado de navegação ──────────────────────────────────────────
    var gridColumns = 0
        private set
    /**
     * Number of distinct chapters of bookId, counted by a grouped query; it is refreshed whenever
     * a book is picked and sizes the chapter page.
     */
    var chapterCount = 0
    /**
     * Number of distinct verses in the current chapter; it sizes the verse page and is refreshed
     * when a chapter is tapped.
     */
    var verseCount = 0
    /**
     * Chapter and verse are 1-based and mirror the "cap" and "ver" preferences.
     */
    var chapter = 0
    var verse = 0
    /**
     * Book code persisted under "livro"; list clicks take it from the clicked view's tag, while
     * grid clicks take it from ThemeHelper.bookCode.
     */
    var bookId: String? = null
    /**
     * Read from "versaob"; it decides which book names and abbreviations load and which intro
     * screen the chapter page opens.
     */
    var versionId: String? = null
        private set

    // ── Adaptadores ──────────────────────────────────────────────────
    lateinit var bookAdapter: BookListAdapter
    lateinit var chapterAdapter: ChapterNumberAdapter
    lateinit var gridAdapter: TextListAdapter

    // ── Dados de livros ──────────────────────────────────────────────
    private var books: MutableList<CardItem>? = null
    lateinit var dbHelper: BibleDatabaseHelper
    /**
     * bookNames is in display order, sorted or not, while bookNamesAbbrev keeps the original order
     * and is therefore always indexed through bookIndexes.
     */
    lateinit var bookNames: Array<String>
    lateinit var bookNamesAbbrev: Array<String>
    /**
     * bookIndexes[i] is the original position of the book shown at slot i; it is the identity
     * mapping when unsorted.
     */
    lateinit var bookIndexes: Array<Int>

    // ── Preferências ─────────────────────────────────────────────────
    var sortMode = 0
        private set
    /**
     * Values of 1 or more select a theme in onCreate; modes 1 and 15 also keep the default tab
     * title colour and use white intro-button text.
     */
    var themeMode = 0
        private set
    /**
     * Re-read from "gridon" each time a page is built, so the FAB toggle takes effect once the
     * pager recreates its pages.
     */
    var gridOn = false

    // ── Menu items ───────────────────────────────────────────────────
    lateinit var searchItem: MenuItem
    lateinit var sortItem: MenuItem

    // ── Firebase Analytics ───────────────────────────────────────────
    private lateinit var analytics: FirebaseAnalytics

    // ── AdMob ────────────────────────────────────────────────────────

    private var adView: AdView? = null
    /**
     * Makes the banner request happen once; the global layout listener stays attached and fires on
     * every layout pass.
     */
    private var adsLoaded = false
    /**
     * Mirrors "compra_noads"; when true, no AdView is created and the FAB keeps its layout margin.
     */
    var noAds = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        context = this
        val mBackupManager = BackupManager(context)
        // Position defaults to book "01O", chapter 1, verse 1 when nothing has been saved yet.
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE)
        prefsEditor = prefs.edit()
        bookId = prefs.getString("livro", "01O")
        chapter = prefs.getInt("cap", 1)
        verse = prefs.getInt("ver", 1)
        versionId = prefs.getString("versaob", getString(R.string.versaob))
        bookNames = ThemeHelper.bookNames(versionId, context)
        // Zero-filled here and then filled in by either the sort branch or the identity loop
        // below.
        bookIndexes = Array(bookNames.size) { 0 }
        sortMode = prefs.getInt("sort", 0)
        themeMode = prefs.getInt("modo", 0)
        val tabCapo = prefs.getInt("tabcapo", 0)
        noAds = prefs.getBoolean("compra_noads", false)
        gridOn = prefs.getBoolean("gridon", false)

        // Nomes abreviados
        bookNamesAbbrev = if (ThemeHelper.checkLanguage(versionId, "pt"))
            resources.getStringArray(R.array.ablivros_pt)
        else
            resources.getStringArray(R.array.ablivros_en)

        // Appends this activity's simple name under the next tfragment_<n> key and bumps the
        // counter; with tfragment_size 3 it writes tfragment_3 and stores 4. This runs on every
        // creation, including the restart after a sort toggle.
        val tfragmentSize = prefs.getInt("tfragment_size", 0)
        prefsEditor.putString("tfragment_" + tfragmentSize, LivroActivity::class.java.simpleName)
        prefsEditor.putInt("tfragment_size", tfragmentSize + 1)
        prefsEditor.commit()

        // setTheme must come before setContentView so the layout inflates with the chosen theme;
        // mode 0 keeps the activity's default theme.
        if (themeMode >= 1) setTheme(ThemeHelper.themeFor(themeMode, true))
        setContentView(R.layout.fragmentlivro_main)

        // ── Firebase Analytics ───────────────────────────────────────
        analytics = FirebaseAnalytics.getInstance(this)

        // ── Ordenação alfabética ─────────────────────────────────────
        if (sortMode == 1) {
            var tempSrtArr = Array(bookNames.size) { "" }
            var backUpArr = Array(bookNames.size) { "" }
            for (i in bookNames.indices) {
                tempSrtArr[i] = Normalizer.normalize(bookNames[i], Normalizer.Form.NFD)
                tempSrtArr[i] = tempSrtArr[i].replace("[^\\p{ASCII}]".toRegex(), "")
            }
            val srt = StringIndexComparator(tempSrtArr)
            // After sorting with the comparator built over those keys, indexes[i] is the original
            // position of the book that lands in slot i, which is how backUpArr is filled.
            val indexes = srt.createIndexArray()
            java.util.Arrays.sort(indexes, srt)
            for (i in bookNames.indices) {
                backUpArr[i] = bookNames[indexes[i]]
            }
            bookNames = backUpArr
            bookIndexes = indexes
        } else {
            // Identity mapping, so later code can always go through bookIndexes whether sorting is
            // on or off.
            for (i in bookNames.indices) {
                bookIndexes[i] = i
            }
        }

        // ── Tab layout ───────────────────────────────────────────────
        val viewPager1 = findViewById<ViewPager>(R.id.viewpager)
        viewPager1.adapter = TabPagerAdapter()
        val slidingTabLayout1 = findViewById<SlidingTabLayout>(R.id.sstabs1)
        slidingTabLayout1.setFittingChildren(true)
        slidingTabLayout1.setTabType(SlidingTabLayout.TabType.TEXT)
        // Tab titles are set to black except on themes 1 and 15, which keep the layout's default
        // colour.
        if (themeMode != 1 && themeMode != 15) {
            slidingTabLayout1.setTitleColor(R.color.black)
        }
        slidingTabLayout1.setSelectedIndicatorColors(
            ThemeHelper.attrColor(this, R.attr.colorAccent)
        )
        slidingTabLayout1.setViewPager(findViewById(R.id.viewpager))
        slidingTabLayout1.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Invalidating on every scroll callback makes onCreateOptionsMenu run again and
            // recompute the search and sort visibility for the page now in view.
            override fun onPageScrolled(p: Int, pOff: Float, pOffP: Int) {
                invalidateOptionsMenu()
            }

            override fun onPageSelected(p: Int) {
                // Hides the keyboard when the page changes; if nothing has focus,
                // getCurrentFocus()!! throws and the catch also skips the visibility updates
                // below.
                try {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(this@LivroActivity.getCurrentFocus()!!.windowToken, 0)
                    // Search is offered only on the book page in list mode, since only that page
                    // has a filterable card list.
                    if (p == 0) {
                        searchItem.setVisible(!gridOn)
                    } else {
                        searchItem.setVisible(false)
                        sortItem.setVisible(false)
                    }
                } catch (e: Exception) {
                }
            }

            override fun onPageScrollStateChanged(s: Int) {}
        })

        // ── Layout responsivo ────────────────────────────────────────
        val width = getWindowManager().getDefaultDisplay().getWidth()
        var cellWidth = 80
        if (width >= 720) cellWidth = 80 + 40
        if (width >= 1024) cellWidth = 80 + 40 + 108
        gridColumns = width / cellWidth

        // ── Inicializar banco de dados ───────────────────────────────
        dbHelper = BibleDatabaseHelper(context)
        try {
            // A failed copy becomes an Error, which is not an Exception, so it escapes the
            // activity and onCreate goes no further.
            dbHelper.createDatabase()
        } catch (e: IOException) {
            throw Error("Unable to create database")
        }
        try {
            dbHelper.openDatabase()
        } catch (sqle: SQLException) {
            throw sqle
        }

        try {
            val db = dbHelper.writableDatabase
            // "group by" is placed inside the selection string, so the cursor has one row per
            // distinct capitulo and its count is the chapter count. Any failure leaves the counts
            // at 0.
            val cursor = db.query(
                "bible", arrayOf("livro", "capitulo", "versiculo", "texto"),
                "livro = ? group by capitulo", arrayOf(bookId.toString()), null, null, null
            )
            chapterCount = cursor.count
            cursor.close()

            // Same trick per versiculo, for the stored book and chapter.
            val cursor2 = db.query(
                "bible", arrayOf("livro", "capitulo", "versiculo", "texto"),
                "livro = ? and capitulo = ? group by versiculo",
                arrayOf(bookId.toString(), chapter.toString()), null, null, null
            )
            verseCount = cursor2.count
            cursor2.close()
        } catch (e: Exception) {
        }

        // ── Navegação por tab (intent extras) ────────────────────────
        val tabCap = getIntent().getStringExtra("tabcap")
        // The chapter tab opens directly either from the "tabcap" extra or from the one-shot
        // "tabcapo" preference, which is reset to 0 as soon as it is used.
        if (tabCap != null && tabCap.contentEquals("tabcap")) {
            findViewById<ViewPager>(R.id.viewpager).setCurrentItem(1)
        }

        if (tabCapo == 1) {
            findViewById<ViewPager>(R.id.viewpager).setCurrentItem(1)
            prefsEditor.putInt("tabcapo", 0)
            prefsEditor.commit()
        }

        // ViewPager raises limits below 1 to its default of 1, so the neighbouring page is still
        // built ahead of time.
        findViewById<ViewPager>(R.id.viewpager).setOffscreenPageLimit(0)

        // Carregar anúncio apenas se noAds for false

        // ── Inicializar anúncio ──────────────────────────────────────
        if (!noAds) {
            // The AdView is created without a size; the banner is requested on the first global
            // layout so computeAdSize can read the container's measured width.
            adView = AdView(this).apply {
                adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        // Fundo preto no container quando o anúncio carrega
                        this@LivroActivity.findViewById<FrameLayout>(R.id.ad_view_container)
                            .setBackgroundColor(0xFF000000.toInt())
                    }
                }
            }
            findViewById<FrameLayout>(R.id.ad_view_container).addView(adView)
            val container = findViewById<FrameLayout>(R.id.ad_view_container)
            val observer = container.viewTreeObserver
            observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (!adsLoaded) {
                        adsLoaded = true
                        loadBannerAd()
                    }
                }
            })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Clearing first matters because this method runs again after every invalidateOptionsMenu
        // call from page scrolling, and inflating again without it would duplicate the items.
        menu.clear()
        val inflater = getMenuInflater()
        inflater.inflate(R.menu.menu_history_book, menu)

        try {
            // mutate() gives each icon its own drawable state, so the white tint applies only to
            // this menu's copy.
            if (ThemeHelper.isDarkMode(themeMode)) {
                for (i in 0 until menu.size()) {
                    val item = menu.getItem(i)
                    val d = item.getIcon()
                    if (d != null) {
                        d.mutate()
                        d.setColorFilter(
                            ContextCompat.getColor(this, R.color.white),
                            PorterDuff.Mode.SRC_ATOP
                        )
                    }
                }
            }

            this.searchItem = menu.findItem(R.id.action_search)
            this.sortItem = menu.findItem(R.id.sort)
            val searchView = MenuItemCompat.getActionView(searchItem) as SearchView
            searchView.setOnQueryTextListener(this)
            MenuItemCompat.setOnActionExpandListener(
                searchItem,
                object : MenuItemCompat.OnActionExpandListener {
                    // Collapsing the search hands the full book list back to the adapter; clearing
                    // the query text alone does not.
                    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                        bookAdapter.updateItems(books)
                        return true
                    }

                    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                        return true
                    }
                })

            // On the chapter and verse tabs both items are hidden; on the book tab search follows
            // gridOn, and sort keeps the visibility from the menu resource.
            if (findViewById<ViewPager>(R.id.viewpager).getCurrentItem() > 0) {
                searchItem.setVisible(false)
                sortItem.setVisible(false)
            } else {
                searchItem.setVisible(!gridOn)
            }
        } catch (e: Exception) {
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.history_book) {
            startActivity(Intent(this@LivroActivity, HistoryActivity::class.java))
            return true
        } else if (id == R.id.sort) {
            // Reads the stored value rather than the field, then flips it: 0 becomes 1, and any
            // other value becomes 0. The activity restarts because sorting runs only in onCreate.
            sortMode = prefs.getInt("sort", 0)
            if (sortMode == 0) {
                prefsEditor.putInt("sort", 1)
                prefsEditor.commit()
                sortMode = 1
            } else {
                prefsEditor.putInt("sort", 0)
                prefsEditor.commit()
                sortMode = 0
            }
            finish()
            startActivity(getIntent())
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Forwards lifecycle pauses and resumes to the banner; adView stays null when noAds is
        // set.
        adView?.pause()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }

    /**
     * Shown by the chapter page's intro button when the book is not unlocked; the positive button
     * opens the subscription screen, and the cancelable dialog can also be dismissed with back.
     */
    fun showPurchaseDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.apobuydialogtext))
        builder.setTitle(getString(R.string.apobuydialogtitle))
        builder.setCancelable(true)
        builder.setPositiveButton(
            getString(R.string.nivbuydialogviewprice),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    startActivity(
                        Intent(
                            this@LivroActivity,
                            SubApostolicaActivity::class.java
                        )
                    )
                }
            })
        builder.setNegativeButton(
            getString(R.string.cancel),
            NoOpDialogListener
        )
        builder.show()
    }

    /**
     * Lowercases and strips accents from both the query and each title, then keeps the titles that
     * contain the query; "Gê" becomes "ge" and matches "Gênesis". A null list throws on !!, and
     * the catch returns the empty result. A successful pass also scrolls the list to the top.
     */
    private fun filterBooks(bookList: MutableList<CardItem>?, query: String): MutableList<CardItem> {
        var query = query
        var filteredCardList: MutableList<CardItem> = mutableListOf()
        try {
            query = query.lowercase(Locale.getDefault())
            query = stripAccents(query)
            for (cardItem: CardItem in bookList!!) {
                var cardTitle = cardItem.title
                cardTitle = cardTitle.lowercase(Locale.getDefault())
                cardTitle = stripAccents(cardTitle)
                if (cardTitle.contains(query)) {
                    filteredCardList.add(cardItem)
                }
            }
            this.findViewById<RecyclerView>(R.id.myList).scrollToPosition(0)
        } catch (e: Exception) {
        }
        return filteredCardList
    }

    override fun onQueryTextChange(newText: String): Boolean {
        val filteredList = filterBooks(books, newText)
        // Empty text leaves the adapter untouched, so deleting the query keeps the last filtered
        // list until the search view collapses.
        if (newText.length >= 1) {
            bookAdapter.updateItems(filteredList)
        }
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Returning false leaves submit handling to the SearchView's default behaviour.
        return false
    }

    // ── Helper methods ───────────────────────────────────────────────

    fun stripAccents(s: String): String {
        var s = s
        s = Normalizer.normalize(s, Normalizer.Form.NFD)
        s = s.replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")
        return s
    }

    /**
     * Converts the container width from pixels to dp for the adaptive banner; 1080 px at density
     * 2.625 gives 411 dp. An unmeasured container, as when a page is built before layout, falls
     * back to the screen width.
     */
    private fun computeAdSize(): AdSize {
        val display: Display = getWindowManager().getDefaultDisplay()
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density: Float = outMetrics.density

        val adContainer = findViewById<FrameLayout>(R.id.ad_view_container)
        var adWidthPixels: Float = adContainer.getWidth().toFloat()

        // Se a largura ainda não foi medida, usar a largura da tela
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * The unit id and size are set just before the single load request; any exception is
     * swallowed, leaving the banner unloaded.
     */
    private fun loadBannerAd() {
        try {
            val ads = adView ?: return
            ads.adUnitId = getString(R.string.banner_vazios)
            ads.adSize = computeAdSize()

            val adRequest: AdRequest = AdRequest.Builder().build()
            ads.loadAd(adRequest)
        } catch (e: Exception) {
        }
    }

    // ── Inner adapter: TabPagerAdapter ────────────────────────────────
    inner class TabPagerAdapter : PagerAdapter() {
        override fun getCount(): Int {
            return 3
        }

        override fun isViewFromObject(view: View, p1: Any): Boolean {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return p1 === view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                0 -> {
                    return getString(R.string.livro)
                }

                1 -> {
                    return getString(R.string.capitulo)
                }

                2 -> {
                    return getString(R.string.versiculo)
                }

                else -> {
                    return super.getPageTitle(position)
                }
            }
        }

        override fun getItemPosition(`object`: Any): Int {
            // POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, which is
            // how a new book or chapter selection reaches the other tabs.
            return POSITION_NONE
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view: View =
                getLayoutInflater().inflate(R.layout.livrolista, container, false)
            gridOn = prefs.getBoolean("gridon", false)
            // The FAB icon shows the mode a tap switches to: the list icon while in grid mode, and
            // the grid icon otherwise.
            if (gridOn) {
                view.findViewById<FloatingActionButton>(R.id.fabList)
                    .setImageResource(R.drawable.ic_view_list_black_24dp)
            } else {
                view.findViewById<FloatingActionButton>(R.id.fabList)
                    .setImageResource(R.drawable.ic_grid_on_black_24dp)
            }
            view.findViewById<FloatingActionButton>(R.id.fabList)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Only the preference is flipped here; the rebuild triggered by
                        // notifyDataSetChanged re-reads it into gridOn, and the pager then returns
                        // to the book page.
                        if (gridOn) {
                            prefsEditor.putBoolean("gridon", false)
                            prefsEditor.commit()
                            findViewById<ViewPager>(R.id.viewpager).getAdapter()!!
                                .notifyDataSetChanged()
                            findViewById<ViewPager>(R.id.viewpager).setCurrentItem(0)
                        } else {
                            prefsEditor.putBoolean("gridon", true)
                            prefsEditor.commit()
                            findViewById<ViewPager>(R.id.viewpager).getAdapter()!!
                                .notifyDataSetChanged()
                            findViewById<ViewPager>(R.id.viewpager).setCurrentItem(0)
                        }
                    }
                })
            view.findViewById<FloatingActionButton>(R.id.fabList).bringToFront()

            // With ads on, the FAB is lifted above the banner: its bottom margin is the banner
            // height in pixels plus 67.
            if (!noAds) {
                val fabButton = view.findViewById<ImageButton>(R.id.fabList)
                val params = fabButton.getLayoutParams() as RelativeLayout.LayoutParams
                params.setMargins(0, 0, 0, computeAdSize().getHeightInPixels(this@LivroActivity) + 67)
                fabButton.setLayoutParams(params)
            }

            container.addView(view)

            /* Define o conteúdo da lista de livros */
            if (position == 0) {
                view.findViewById<FloatingActionButton>(R.id.fabList).show()
                view.findViewById<Button>(R.id.btnintrolivro).visibility = View.GONE

                view.findViewById<RecyclerView>(R.id.myList)
                    .setHasFixedSize(true)
                view.findViewById<RecyclerView>(R.id.myList)
                    .setItemAnimator(
                        DefaultItemAnimator()
                    )
                gridOn = prefs.getBoolean("gridon", false)
                if (!gridOn) {
                    val layout: LinearLayoutManager
                    layout = LinearLayoutManager(context)
                    layout.setOrientation(1)

                    /* Scrolls RecyclerView to make current book the first on the list */
                    var positionID = ThemeHelper.bookIndex(bookId)
                    if (sortMode == 1) {
                        positionID = Arrays.asList<Int>(*bookIndexes).indexOf(positionID)
                    }
                    layout.scrollToPositionWithOffset(positionID, 0)
                    view.findViewById<RecyclerView>(R.id.myList)
                        .setLayoutManager(layout)

                    // Rebuilt on every instantiation, which also discards any earlier search
                    // filter.
                    books = mutableListOf()

                    for (i in bookNames.indices) {

                        // Define color of card letters for NT and OT
                        var mColor = ContextCompat.getColor(
                            this@LivroActivity,
                            R.color.biblia_texto
                        )
                        // The alternate colour applies only when unsorted, because only then does
                        // slot i match original position i.
                        if (sortMode != 1 && i >= 39) {
                            mColor = ContextCompat.getColor(
                                this@LivroActivity,
                                R.color.icon_colors
                            )
                        }

                        val item = CardItem().apply {
                            title = bookNames[i]
                            val totalBook = prefs.getInt(
                                "readtotal_" + ThemeHelper.bookCode(bookIndexes[i]), 0
                            )
                            val totalChapters = ThemeHelper.chapterCount(
                                ThemeHelper.bookCode(bookIndexes[i])
                            )
                            // Integer percentage of chapters read; 5 of 50 gives "10%" and a
                            // category of "5/50". Both counts are looked up through the book's
                            // original position.
                            description = "" + (totalBook * 100 / totalChapters) + "%"
                            category = "$totalBook/$totalChapters"
                            // Flags the card of the current book, using the same display slot the
                            // list scrolls to.
                            enabled = positionID == i

                            // Creating card letters for each book + color for covers
                            val str_replace = bookNames[i].replace(" ".toRegex(), "")
                            var letter = str_replace.substring(0, 2)
                            if (
                                ThemeHelper.checkLanguage(
                                    versionId, "pt"
                                )
                            ) letter =
                                bookNamesAbbrev[bookIndexes[i]]
                            if (
                                ThemeHelper.checkLanguage(
                                    versionId, "en"
                                )
                            ) letter =
                                bookNamesAbbrev[bookIndexes[i]]
                            link = LetterAvatarDrawable(letter, mColor)
                            status = ThemeHelper.bookCode(bookIndexes[i])
                        }

                        books!!.add(item)
                    }

                    // The book code is read from the clicked view's tag instead of from position,
                    // since position here indexes the list the adapter currently shows. A new book
                    // resets the stored chapter and verse to 1 before the pages are rebuilt and
                    // the chapter tab opens.
                    bookAdapter = BookListAdapter(books, object : BookListAdapter.BookClickListener {
                        override fun onItemClick(view: View, position: Int) {
                            try {
                                val bookTesteTag: String = view.tag.toString()
                                bookId =
                                    bookTesteTag
                                val db = dbHelper.writableDatabase
                                val cursor = db.query(
                                    "bible",
                                    arrayOf("livro", "capitulo", "versiculo", "texto"),
                                    "livro = ? group by capitulo",
                                    arrayOf(bookId.toString()),
                                    null,
                                    null,
                                    null
                                )
                                chapterCount = cursor.getCount()
                                cursor.close()

                                prefsEditor.putString("livro", bookId)
                                prefsEditor.putInt("cap", 1)
                                prefsEditor.putInt("ver", 1)
                                prefsEditor.commit()
                                findViewById<ViewPager>(R.id.viewpager).getAdapter()!!
                                    .notifyDataSetChanged()
                                findViewById<ViewPager>(R.id.viewpager).setCurrentItem(1)
                            } catch (e: Exception) {
                            }
                        }
                    }
                    )

                    try {
                        view.findViewById<RecyclerView>(R.id.myList)
                            .setAdapter(bookAdapter)
                    } catch (e: Exception) {
                    }
                } else {
                    // Creating array of abbreviated book values based on
                    // the selected version language (PT/EN)

                    val tabookAdapter = arrayOfNulls<String>(bookNames.size)
                    for (i in bookNames.indices) {
                        val str_replace = bookNames[i].replace(" ".toRegex(), "")
                        var letter = str_replace.substring(0, 2)
                        if (ThemeHelper.checkLanguage(
                                versionId, "pt"
                            )
                        ) letter =
                            bookNamesAbbrev[bookIndexes[i]]
                        if (ThemeHelper.checkLanguage(
                                versionId, "en"
                            )
                        ) letter =
                            bookNamesAbbrev[bookIndexes[i]]
                        tabookAdapter[i] = letter
                    }

                    view.findViewById<RecyclerView>(R.id.myList).setLayoutManager(
                        GridLayoutManager(context, gridColumns)
                    )
                    val bookList = listOf(*tabookAdapter)
                    gridAdapter = TextListAdapter(bookList,
                        themeMode,
                        object : TextListAdapter.ItemClickListener {
                            override fun onItemClick(view: View, position: Int) {
                                try {
                                    // Grid clicks map the display position through bookIndexes to
                                    // the original position and then to a book code; search is
                                    // hidden in grid mode, so positions always match the full
                                    // grid.
                                    bookId = ThemeHelper.bookCode(bookIndexes[position])
                                    val db = dbHelper.writableDatabase
                                    val cursor = db.query(
                                        "bible",
                                        arrayOf("livro", "capitulo", "versiculo", "texto"),
                                        "livro = ? group by capitulo",
                                        arrayOf(bookId.toString()),
                                        null,
                                        null,
                                        null
                                    )
                                    chapterCount = cursor.getCount()
                                    cursor.close()

                                    prefsEditor.putString(
                                        "livro",
                                        bookId
                                    )
                                    prefsEditor.putInt("cap", 1)
                                    prefsEditor.putInt("ver", 1)
                                    prefsEditor.commit()
                                    findViewById<ViewPager>(R.id.viewpager).getAdapter()!!
                                        .notifyDataSetChanged()
                                    findViewById<ViewPager>(R.id.viewpager).setCurrentItem(1)
                                } catch (e: Exception) {
                                }
                            }
                        })
                    try {
                        view.findViewById<RecyclerView>(R.id.myList)
                            .setAdapter(gridAdapter)
                    } catch (e: Exception) {
                    }
                }
            }


            /* Define o conteúdo da lista de capítulos */
            if (position == 1) {
                try {
                    view.findViewById<RecyclerView>(R.id.myList)
                        .setHasFixedSize(true)
                    view.findViewById<RecyclerView>(R.id.myList)
                        .setItemAnimator(
                            DefaultItemAnimator()
                        )
                    view.findViewById<FloatingActionButton>(R.id.fabList)
                        .hide()
                    val apoAll =
                        ThemeHelper.checkLanguage(
                            versionId,
                            "apostolica"
                        )
                    if (apoAll) {
                        view.findViewById<Button>(R.id.btnintrolivro)
                            .visibility = View.VISIBLE
                        view.findViewById<Button>(R.id.btnintrolivro)
                            .setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View) {
                                    // The purchase flag from "compra_apostolica" is passed along
                                    // with bookId to ThemeHelper.isBookUnlocked, which decides
                                    // between opening the intro and showing the dialog.
                                    val unlocked = prefs.getBoolean("compra_apostolica", false)
                                    if (
                                        ThemeHelper.isBookUnlocked(
                                            bookId,
                                            unlocked
                                        )
                                    ) {
                                        val intent =
                                            Intent(
                                                this@LivroActivity,
                                                IntroCapituloAPOActivity::class.java
                                            )
                                        intent.putExtra("livro", bookId)
                                        startActivity(intent)
                                    } else {
                                        showPurchaseDialog()
                                    }
                                }
                            })
                    } else if (
                        ThemeHelper.checkLanguage(
                            versionId, "msgpt"
                        )
                    ) {
                        view.findViewById<Button>(R.id.btnintrolivro)
                            .visibility = View.VISIBLE
                        view.findViewById<Button>(R.id.btnintrolivro)
                            .setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    val intent =
                                        Intent(
                                            this@LivroActivity,
                                            IntroducaoMsgActivity::class.java
                                        )
                                    intent.putExtra("livro", bookId)
                                    startActivity(intent)
                                }
                            })
                    } else {
                        view.findViewById<Button>(R.id.btnintrolivro)
                            .visibility = View.VISIBLE
                        view.findViewById<Button>(R.id.btnintrolivro)
                            .setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    val intent =
                                        Intent(
                                            this@LivroActivity,
                                            IntroducaoGeralActivity::class.java
                                        )
                                    intent.putExtra("livro", bookId)
                                    startActivity(intent)
                                }
                            })
                    }
                    // Black intro text on most themes and white on modes 1 and 15, matching the
                    // tab title rule in onCreate.
                    if (themeMode != 1 && themeMode != 15) {
                        view.findViewById<Button>(R.id.btnintrolivro).setTextColor(0xff000000.toInt())
                    } else {
                        view.findViewById<Button>(R.id.btnintrolivro).setTextColor(0xffffffff.toInt())
                    }
                    view.findViewById<Button>(R.id.btnintrolivro)
                        .setAllCaps(false)
                    view.findViewById<RecyclerView>(R.id.myList).setLayoutManager(
                        GridLayoutManager(context, gridColumns)
                    )
                    // Shows chapterCount cells. Tapping cell index 2 sets chapter 3, counts that
                    // chapter's verses, stores cap 3 and resets ver to 1, then rebuilds the pages
                    // and opens the verse tab.
                    chapterAdapter = ChapterNumberAdapter(chapterCount,
                        themeMode, true, context, bookId, object : ChapterNumberAdapter.ChapterClickListener {
                            override fun onItemClick(view: View, position: Int) {
                                val db = dbHelper.writableDatabase
                                chapter = position + 1
                                val cursor =
                                    db.query(
                                        "bible",
                                        arrayOf("livro", "capitulo", "versiculo", "texto"),
                                        "livro = ? and capitulo = ? group by versiculo",
                                        arrayOf(bookId.toString(), chapter.toString()),
                                        null,
                                        null,
                                        null
                                    )
                                verseCount = cursor.getCount()
                                cursor.close()

                                prefsEditor.putInt("cap", chapter)
                                prefsEditor.putInt("ver", 1)
                                prefsEditor.commit()

                                findViewById<ViewPager>(R.id.viewpager).getAdapter()!!
                                    .notifyDataSetChanged()
                                findViewById<ViewPager>(R.id.viewpager).setCurrentItem(2)
                            }
                        })
                    try {
                        view.findViewById<RecyclerView>(R.id.myList)
                            .setAdapter(
                                chapterAdapter
                            )
                    } catch (e: Exception) {
                    }
                } catch (e: Exception) {
                }
            }

            /* Define o conteúdo da lista de versículos */
            if (position == 2) {
                try {
                    view.findViewById<RecyclerView>(R.id.myList)
                        .setHasFixedSize(true)
                    view.findViewById<RecyclerView>(R.id.myList)
                        .setItemAnimator(
                            DefaultItemAnimator()
                        )
                    view.findViewById<FloatingActionButton>(R.id.fabList)
                        .hide()
                    view.findViewById<Button>(R.id.btnintrolivro)
                        .visibility = View.GONE
                    view.findViewById<RecyclerView>(R.id.myList)
                        .setLayoutManager(
                            GridLayoutManager(
                                this@LivroActivity,
                                gridColumns
                            )
                        )
                    chapterAdapter = ChapterNumberAdapter(verseCount,
                        themeMode, false, context, "", object : ChapterNumberAdapter.ChapterClickListener {
                            override fun onItemClick(v: View, position: Int) {
                                try {
                                    val params = Bundle()
                                    // The analytics item id joins bookId, chapter and verse with
                                    // underscores, and the event "verses" also carries the version
                                    // id.
                                    params.putString(
                                        FirebaseAnalytics.Param.ITEM_ID, bookId + "_" + chapter + "_" + verse
                                    )
                                    params.putString("versionsid", versionId)
                                    analytics.logEvent("verses", params)
                                    verse = position + 1
                                    prefsEditor.putInt(
                                        "ver", verse
                                    )
                                    prefsEditor.commit()
                                    // A stored "escolheumenu" of 1, which is also the default,
                                    // starts the drawer variant; any other value starts
                                    // YourAppMainActivity.
                                    val escolheumenu =
                                        prefs.getInt("escolheumenu", 1)
                                    val style_intent: Intent
                                    style_intent = Intent(
                                        this@LivroActivity,
                                        YourAppMainActivity::class.java
                                    )
                                    val style_intent2 =
                                        Intent(
                                            this@LivroActivity,
                                            YourAppMainActivityDrawer::class.java
                                        )
                                    if (escolheumenu == 1) {
                                        startActivity(
                                            style_intent2
                                        )
                                    } else {
                                        startActivity(
                                            style_intent
                                        )
                                    }
                                } catch (e: Exception) {
                                }
                            }
                        })

                    view.findViewById<RecyclerView>(R.id.myList).setAdapter(
                        chapterAdapter
                    )
                } catch (e: Exception) {
                }
            }
            // Returning the view itself is what lets isViewFromObject compare by identity.
            return view
        }
    }

}
