/*
 * Shows a list of the user's bookmarked verses, or of the verses tagged with one color marker, all
 * read from keys in the "Options" SharedPreferences. onCreate reads the saved settings and builds
 * the markers list: a bookmark entry, seven built-in colors, then one entry per saved custom hex
 * color. It then calls applyPosition, which picks a loader from the saved "posicao" value. The
 * loader parses the stored keys, fetches the verse texts from the bible database through
 * queryVerseTexts, and fills mRecyclerViewItems with VerseInfo rows for BookmarkItemAdapter.
 * Choosing from the spinner, removing a marker and deleting everything each edit the preferences
 * and then call recreate(), so onCreate runs again on the new state.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.bookmark

import android.app.backup.BackupManager
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.database.Cursor
import android.database.SQLException
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.Spinner

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.BookmarkItemAdapter
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.android.resources.ColorMarker
import com.pelnevio.bibleoffline_pt_ra.android.resources.VerseInfo
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.adapter.ColorSpinnerListener
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.adapter.ColorSpinnerAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import app.bible.offline.data.db.helper.BibleDatabaseHelper

import java.io.IOException
import java.util.Arrays

/**
 * Implements ColorSpinnerListener so that the marker spinner in the action bar reports selections
 * back through onItemSelected.
 */
class CardBookmark : AppCompatActivity(), ColorSpinnerListener {

    /**
     * Index i matches spinner position i and the stored "posicao" value. Entry 0 is the bookmark
     * list, 1 to 7 are the built-in colors, and entries from 8 on are the custom colors. The
     * built-in entries have an empty code; custom entries carry their hex code.
     */
    private val markers: ArrayList<ColorMarker> = ArrayList()
    private lateinit var mAdapter: BookmarkItemAdapter
    private lateinit var adView: AdView
    /**
     * Replaced by a new list on every load, so it must be filled before mAdapter is built over it.
     */
    private lateinit var mRecyclerViewItems: MutableList<Any>
    private lateinit var mRecyclerView: RecyclerView
    private var remove_ads: Boolean = false
    /**
     * Keeps the banner from loading more than once when the layout listener fires on every layout
     * pass.
     */
    private var isLoading = false
    /**
     * livro, keys, verseTexts, capitulo and versiculo are parallel arrays: index i of each
     * describes the same list entry.
     */
    private var livro: Array<String?>? = null
    private var keys: Array<String?>? = null
    private var verseTexts: Array<String?>? = null
    private var capitulo: Array<Int?>? = null
    private var versiculo: Array<Int?>? = null
    private lateinit var mydb: BibleDatabaseHelper
    private var sharedPref: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    /**
     * Position stored at creation. onItemSelected compares against it so that restoring the same
     * selection does not recreate the activity again.
     */
    private var lastapos: Int? = null
    private var mSearchCursor: Cursor? = null
    private var backupManager: BackupManager? = null
    private val container: ViewGroup? = null

    private lateinit var spinner: Spinner

    private var nameMarkerAmarelo: String? = null
    private var nameMarkerVermelho: String? = null
    private var nameMarkerVerde: String? = null
    private var nameMarkerAzul: String? = null
    private var nameMarkerLaranja: String? = null
    private var nameMarkerRosa: String? = null
    private var nameMarkerRoxo: String? = null
    /**
     * Value of the "modo" preference. Any value of 1 or more picks a theme in onCreate, and it is
     * also passed to the spinner adapter.
     */
    private var theme: Int = 0
    private var versao: String? = null
    /**
     * Book names indexed by book number, used to build titles such as "<name> 10:2".
     */
    private var modelos: Array<String>? = null

    /**
     * Maps the saved spinner position to a loader. 0 loads bookmarks, and 1 to 7 load the built-in
     * colors in the same order they were added to markers. Any higher position uses the hex code
     * of that custom marker, so with one custom color "ff8800" at position 8 it calls
     * loadColorItems("ff8800").
     */
    private fun applyPosition() {
        val posicaospinner = sharedPref?.getInt("posicao", 0) ?: 0
        when (posicaospinner) {
            0 -> {
                loadBookmarks()
            }
            1 -> {
                loadColorItems("amarelo")
            }
            2 -> {
                loadColorItems("vermelho")
            }
            3 -> {
                loadColorItems("verde")
            }
            4 -> {
                loadColorItems("azul")
            }
            5 -> {
                loadColorItems("laranja")
            }
            6 -> {
                loadColorItems("rosa")
            }
            7 -> {
                loadColorItems("roxo")
            }
            else -> {
                loadColorItems(getMarkers()[posicaospinner].code)
            }
        }
    }

    /**
     * This dialog is reachable only when a custom marker is selected, because onCreateOptionsMenu
     * hides the erase item for markers with an empty code.
     */
    private fun confirmRemoveMarker() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.remove_color_marker))
        builder.setMessage(getString(R.string.remove_color_marker_dialog))
        builder.setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { dialog, which ->

            val posicaospinner = sharedPref?.getInt("posicao", 0) ?: 0
            // The selected custom marker's hex code, which is both the value stored under its
            // "cores_" keys and its entry in "coresCustom".
            val oldmarkername = getMarkers()[posicaospinner].code ?: ""

            // Clears every verse tagged with this marker by removing each "cores_" key whose value
            // equals the code exactly.
            for (key in sharedPref!!.all.keys) {

                if (key.startsWith("cores_")) {
                    if ((sharedPref?.getString(key, "error") ?: "error").contentEquals(oldmarkername)) {
                        editor?.remove(key)
                    }
                }
            }

            // Reloads the set from preferences so the removal below works on the stored contents
            // rather than on the copy read in onCreate.
            setCustomColors(sharedPref?.getStringSet("coresCustom", HashSet<String>()))

            getCustomColors()?.remove(oldmarkername)

            editor?.putStringSet("coresCustom", getCustomColors())
            editor?.remove("namemarker_$oldmarkername")
            // Resets the selection to the bookmark list, because the removed marker's position no
            // longer exists once recreate() rebuilds markers.
            editor?.putInt("posicao", 0)
            // commit() writes synchronously, so the recreated activity reads the new values.
            editor?.commit()
            // Notifies the backup service that the preferences changed, so they are included in
            // the next backup.
            backupManager?.dataChanged()
            recreate()


        })
        builder.setNegativeButton(android.R.string.no) { dialog, which ->
            // do nothing
        }
        builder.show()
    }

    /**
     * Converts the container width from pixels to dp for the adaptive banner. For example, 1080 px
     * at density 2.625 gives 411 dp.
     */
    private fun getAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display: Display = getWindowManager().getDefaultDisplay()
        val outMetrics: DisplayMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density: Float = outMetrics.density
        var adWidthPixels: Float =
            findViewById<FrameLayout>(R.id.ad_view_container).getWidth()
                .toFloat()
        // The container reports a width of 0 before layout, so the full screen width is used
        // instead.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        val adWidth: Int = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private fun loadBannerAd() {
        // The unit id and the size must both be set before loadAd is called.
        adView.adUnitId = this.getString(R.string.banner_vazios)
        adView.setAdSize(getAdSize())
        // Create an ad request.
        val adRequest: AdRequest = AdRequest.Builder().build()
        // Start loading the ad in the background.
        adView.loadAd(adRequest)
    }


    /**
     * Removes every bookmark and every color tag. The custom color set and the marker names stay
     * in place, so the markers still appear afterwards.
     */
    private fun showDeleteAllDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.deleteall))
        builder.setMessage(getString(R.string.deletebook))
        builder.setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { dialog, which ->
            for (key in sharedPref!!.all.keys) {
                if (key.startsWith("bookmark_") || key.startsWith("cores_")) {
                    editor!!.remove(key)
                }
            }
            editor!!.commit()
            // After committing, it notifies backup and then recreates the activity so the list
            // reloads as the empty placeholder.
            backupManager!!.dataChanged()
            recreate()

        })
        builder.setNegativeButton(android.R.string.no) { dialog, which ->
            // do nothing
        }
        builder.show()
    }


    /**
     * Returns the live list, which is also the list passed to the spinner adapter.
     */
    fun getMarkers(): ArrayList<ColorMarker> {
        return markers
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        backupManager = BackupManager(this)

        sharedPref = getSharedPreferences("Options", Context.MODE_PRIVATE)

        // The version preference decides which book-name list ThemeHelper returns for modelos.
        versao = sharedPref?.getString("versaob", this.getString(R.string.versaob))
        editor = sharedPref?.edit()

        this.modelos = ThemeHelper.bookNames(versao, this)
        theme = sharedPref?.getInt("modo", 0) ?: 0
        this.remove_ads = sharedPref?.getBoolean("compra_noads", false) ?: false

        // Read before any selection can happen, so onItemSelected can tell a new choice from the
        // restored one.
        lastapos = sharedPref?.getInt("posicao", 0)

        // setTheme must run before setContentView, otherwise the inflated views keep the default
        // theme.
        if (theme >= 1)
            setTheme(ThemeHelper.themeFor(theme, true))

        setContentView(R.layout.cardbookmarkfragment)

        this.setTitle("")

        // User-defined names for the built-in markers, each falling back to the color's string
        // resource. getMarkerName reuses them as row labels.
        nameMarkerAmarelo =
            sharedPref?.getString("MarkerAmarelo", this.getString(R.string.amarelo))
        nameMarkerVermelho =
            sharedPref?.getString("MarkerVermelho", this.getString(R.string.vermelho))
        nameMarkerVerde = sharedPref?.getString("MarkerVerde", this.getString(R.string.verde))
        nameMarkerAzul = sharedPref?.getString("MarkerAzul", this.getString(R.string.azul))
        nameMarkerLaranja =
            sharedPref?.getString("MarkerLaranja", this.getString(R.string.laranja))
        nameMarkerRosa = sharedPref?.getString("MarkerRosa", this.getString(R.string.rosa))
        nameMarkerRoxo = sharedPref?.getString("MarkerRoxo", this.getString(R.string.roxo))


        // The entries must be added in the same order that applyPosition assumes: bookmark,
        // amarelo, vermelho, verde, azul, laranja, rosa, roxo.
        markers.add(
            ColorMarker(
                this.getString(R.string.bookmark), resources.getColor(
                    R.color.anotacoes_bible_offline_transparent
                ), ""
            )
        )
        markers.add(
            ColorMarker(
                nameMarkerAmarelo, resources.getColor(
                    R.color.anotacoes_bible_offline_amarelo
                ), ""
            )
        )
        markers.add(
            ColorMarker(
                nameMarkerVermelho, resources.getColor(
                    R.color.anotacoes_bible_offline_vermelho
                ), ""
            )
        )
        markers.add(
            ColorMarker(
                nameMarkerVerde, resources.getColor(
                    R.color.anotacoes_bible_offline_verde
                ), ""
            )
        )
        markers.add(
            ColorMarker(
                nameMarkerAzul, resources.getColor(
                    R.color.anotacoes_bible_offline_azul
                ), ""
            )
        )
        markers.add(
            ColorMarker(
                nameMarkerLaranja, resources.getColor(
                    R.color.anotacoes_bible_offline_laranja
                ), ""
            )
        )
        markers.add(
            ColorMarker(
                nameMarkerRosa, resources.getColor(
                    R.color.anotacoes_bible_offline_rosa
                ), ""
            )
        )
        markers.add(
            ColorMarker(
                nameMarkerRoxo, resources.getColor(
                    R.color.anotacoes_bible_offline_roxo
                ), ""
            )
        )

        // Custom colors are stored as hex codes without the '#', which is why parseColor adds it
        // below.
        customColors = sharedPref!!.getStringSet("coresCustom", HashSet<String>())

        this.coresCustomArray = ArrayList<String>(customColors!!)
        println("Alvaro - cores - ${this.coresCustomArray}")

        // Each custom marker takes position 8 onward, in the iteration order of this list.
        // applyPosition and the spinner both index into the same markers list.
        for (i in 0 until this.coresCustomArray.size) {
            // Custom marker names are stored under "namemarker_<code>", with a fixed default if
            // none was saved.
            val customMarkerName = sharedPref!!.getString(
                "namemarker_${this.coresCustomArray[i]}",
                "Marcador Teste"
            )
            markers.add(
                ColorMarker(customMarkerName, Color.parseColor("#${this.coresCustomArray[i]}"), this.coresCustomArray[i])
            )
        }

        mRecyclerView = findViewById(R.id.recycler_view)
        // Rows never change the RecyclerView's own size, so RecyclerView can skip re-measuring
        // itself.
        mRecyclerView.setHasFixedSize(true)
        val linearLayoutManager: LinearLayoutManager =
            LinearLayoutManager(this)
        mRecyclerView.setLayoutManager(linearLayoutManager)

        this.mRecyclerViewItems = ArrayList<Any>()

        // Must run before the adapter is created, because each loader assigns a new list to
        // mRecyclerViewItems and the adapter keeps whichever list it received.
        applyPosition()

        mAdapter = BookmarkItemAdapter(
            this,
            this.mRecyclerViewItems,
            container
        )

        mRecyclerView.setAdapter(mAdapter)



        // The ad view is only created when the no-ads purchase flag is false, which is why the
        // lifecycle methods check whether adView is initialized.
        if (!remove_ads) {
            adView = AdView(this)
            adView.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    // The container turns black only once a banner has actually loaded.
                    findViewById<FrameLayout>(R.id.ad_view_container)
                        .setBackgroundColor(Color.BLACK)
                }
            })
            findViewById<FrameLayout>(R.id.ad_view_container).addView(adView)
            // The banner is sized after the container has been laid out, once
            findViewById<FrameLayout>(R.id.ad_view_container).viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    // A global layout callback runs after every layout pass; the isLoading check
                    // lets only the first one trigger the load.
                    override fun onGlobalLayout() {
                        if (!isLoading) {
                            isLoading = true
                            loadBannerAd()
                        }
                    }
                })
        }

    }

    private var customColors: MutableSet<String>? = null
    lateinit var coresCustomArray: List<String>

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu, this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_bookmark, menu)

        // The spinner lives inside the action view of the select_bookmark menu item.
        val mymenu = MenuItemCompat.getActionView(menu!!.findItem(R.id.select_bookmark))
        spinner = mymenu.findViewById<View>(R.id.bookmark_mode_spinner) as Spinner

        val b = ColorSpinnerAdapter(
            this,
            R.layout.anotacoes_new_spinner,
            R.id.txt,
            markers,
            this,
            this.theme,
            true
        )
        spinner.setAdapter(b)

        val posicaospinner = sharedPref!!.getInt("posicao", 0)
        // Setting the saved position fires onItemSelected. Because it equals lastapos, no recreate
        // follows.
        spinner.setSelection(posicaospinner)

        val modeMenuItemMarker = menu.findItem(R.id.erasemarker)
        // The erase-marker item is shown only for custom markers, whose code is non-empty.
        modeMenuItemMarker.isVisible =
            markers[posicaospinner].code != ""

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * A new position is saved, a back key press and release are sent to the root view, and the
     * activity is recreated. The rebuilt onCreate then loads the chosen list through
     * applyPosition.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

        println("Alvaro - cliquei - " + position + " - " + lastapos)
        // Skips the repeat event caused by setSelection restoring the saved position, which would
        // otherwise recreate the activity in a loop.
        if (lastapos != position) {
            editor!!.putInt("posicao", position)
            editor!!.commit()
            parent.getRootView().dispatchKeyEvent(
                KeyEvent(
                    KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_BACK
                )
            )
            parent.getRootView().dispatchKeyEvent(
                KeyEvent(
                    KeyEvent.ACTION_UP,
                    KeyEvent.KEYCODE_BACK
                )
            )
            recreate()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.getItemId()) {

            android.R.id.home -> {
                this.onBackPressed()
                return true
            }

            R.id.erasemarker -> {
                confirmRemoveMarker()
                return true
            }

            R.id.erasebookmark -> {
                showDeleteAllDialog()
                return true
            }

        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * adView exists only when ads are enabled, so each lifecycle hook checks first.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (this::adView.isInitialized) {
            adView.destroy()
        }
    }

    override fun onPause() {
        super.onPause()
        if (this::adView.isInitialized) {
            adView.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (this::adView.isInitialized) {
            adView.resume()
        }
    }

    /**
     * Builds the bookmark list from keys of the form "bookmark_<book>_<chapter>_<verse>", where
     * the verse part may be a range "a-b". The keys are normalized, de-duplicated and sorted, then
     * their texts are fetched in one or two queries.
     */
    fun loadBookmarks() {

        this.mRecyclerViewItems = ArrayList()

        val all = sharedPref!!.all
        var entryCount = 0
        for (key in all.keys) {
            if (key.startsWith("bookmark_")) {
                entryCount++
            }
        }

        // With no bookmarks, a single placeholder row shows the resultado1 message, using the
        // saved reading position for book, chapter and verse.
        if (entryCount == 0) {

            verseTexts = arrayOfNulls(1)
            livro = arrayOfNulls(1)
            capitulo = arrayOfNulls(1)
            versiculo = arrayOfNulls(1)
            livro!![0] = ThemeHelper.bookIndex(
                sharedPref!!.getString(
                    "livro",
                    "01O"
                )
            )
                .toString()
            capitulo!![0] = sharedPref!!.getInt("cap", 1)
            versiculo!![0] = sharedPref!!.getInt("ver", 1)
            verseTexts!![0] = this.getString(R.string.resultado1)

            mRecyclerViewItems.add(
                VerseInfo(
                    "",
                    verseTexts!![0],
                    "",
                    livro!![0]!!.toInt(),
                    capitulo!![0],
                    versiculo!![0],
                    getResources().getColor(R.color.fui_transparent),
                    "bookmark"
                )
            )

        } else {

            Log.v("bookmark2", "Alvaro " + entryCount)
            // Sized for the raw count. Duplicates found below lower entryCount, and copyOf later
            // trims the array to match.
            this.keys = arrayOfNulls(entryCount)
            var nextSlot = 0
            for (key in all.keys) {

                if (key.startsWith("bookmark_")) {

                    // For "bookmark_1_10_2-5", parts is ["bookmark", "1", "10", "2-5"].
                    val parts = key.split("_").toTypedArray()

                    // Defaults used if a part is missing or not a number. A bad book or chapter
                    // skips the key through the outer catch, while a bad verse keeps "001".
                    var paddedBook = "001"
                    var paddedChapter = "000"
                    var paddedVerse = "001"

                    try {

                        Log.v("Bookmark: ", key)
                        // Zero-padding to three digits makes the later string sort follow numeric
                        // order. Without it, "10" would sort before "2".
                        paddedBook = String.format("%03d", parts[1].toInt())
                        paddedChapter = String.format("%03d", parts[2].toInt())


                        try {

                            // Only the first verse of a range is kept, so "2-5" becomes "002".
                            val parts2 = parts[3].split("-").toTypedArray()
                            paddedVerse = String.format("%03d", parts2[0].toInt())

                        } catch (e2: Exception) {
                            // do nothing
                        }

                        // "bookmark_1_10_2-5" becomes "bookmark_001_010_002". A separate bookmark
                        // "bookmark_1_10_2" maps to the same key, so it is counted once and
                        // entryCount drops by one.
                        val newKey = "bookmark_" + paddedBook + "_" + paddedChapter + "_" + paddedVerse
                        if (this.keys!!.contains(newKey)) {
                            entryCount--
                        } else {
                            this.keys!![nextSlot] = newKey
                            nextSlot++
                        }
                    } catch (e: Exception) {
                        // do nothing
                    }
                }
            }

            // Drops the trailing slots left unused by duplicates, so the array length equals
            // entryCount again.
            this.keys = this.keys!!.copyOf(entryCount)
            // Sorting by book, then chapter, then verse gives the row order. The query's ORDER BY
            // must produce the same order, because texts are matched to entries by position.
            Arrays.sort(this.keys)

            var firstWhere: String = ""
            var restWhere: String = ""

            verseTexts = arrayOfNulls(entryCount)
            livro = arrayOfNulls(entryCount)
            capitulo = arrayOfNulls(entryCount)
            versiculo = arrayOfNulls(entryCount)

            val cores = IntArray(entryCount)
            val mLabel = arrayOfNulls<String>(entryCount)
            val mType = arrayOfNulls<String>(entryCount)
            val mTitles = arrayOfNulls<String>(entryCount)

            for (i3 in 0 until entryCount) {

                try {

                    // Parsing the padded key back to numbers removes the padding, so
                    // "bookmark_001_010_002" becomes book "1", chapter 10, verse 2.
                    val parts = this.keys!![i3]!!.split("_").toTypedArray()

                    livro!![i3] = parts[1].toInt().toString()
                    capitulo!![i3] = parts[2].toInt()
                    versiculo!![i3] = parts[3].toInt()

                    this.keys!![i3] =
                        "bookmark_" + livro!![i3] + "_" + capitulo!![i3] + "_" + versiculo!![i3]

                    // Plain bookmarks get a transparent color, the bookmark label and the type
                    // "bookmark".
                    cores[i3] = getResources().getColor(R.color.fui_transparent)
                    mLabel[i3] = this.getString(R.string.bookmark)
                    mType[i3] = "bookmark"

                    // The verses are fetched in two queries: the first 900 and the rest
                    if (i3 < 900) {

                        // Each new condition is put in front of the earlier ones with OR. For
                        // entries A then B, firstWhere ends up as "(B) OR (A)". Clause order does
                        // not matter because the query sorts its results.
                        if (i3 == 0) {

                            firstWhere =
                                " ( livro = '" + ThemeHelper.bookCode(livro!![i3]!!.toInt()) + "' and capitulo = '" + capitulo!![i3].toString() + "' and versiculo = '" + versiculo!![i3] + "') "

                        } else {

                            firstWhere =
                                " ( livro = '" + ThemeHelper.bookCode(livro!![i3]!!.toInt()) + "' and capitulo = '" + capitulo!![i3].toString() + "' and versiculo = '" + versiculo!![i3] + "') OR " + firstWhere

                        }

                        // Title is the book name from modelos plus "chapter:verse", such as
                        // "<name> 10:2".
                        mTitles[i3] = modelos!![livro!![i3]!!.toInt()] + " " + capitulo!![i3].toString() + ":" + versiculo!![i3]

                    } else {

                        // Entries from index 900 on build a second condition that starts fresh at
                        // index 900.
                        if (i3 == 900) {

                            restWhere =
                                " ( livro = '" + ThemeHelper.bookCode(livro!![i3]!!.toInt()) + "' and capitulo = '" + capitulo!![i3].toString() + "' and versiculo = '" + versiculo!![i3] + "') "

                        } else {

                            restWhere =
                                " ( livro = '" + ThemeHelper.bookCode(livro!![i3]!!.toInt()) + "' and capitulo = '" + capitulo!![i3].toString() + "' and versiculo = '" + versiculo!![i3] + "') OR " + restWhere

                        }
                        mTitles[i3] = modelos!![livro!![i3]!!.toInt()] + " " + capitulo!![i3].toString() + ":" + versiculo!![i3]

                    }

                } catch (e: Exception) {
                    // do nothing
                }

            }

            // For 1000 entries this asks for 900 texts and then 100, and joins them so that text i
            // still belongs to entry i.
            if (entryCount > 900) {
                val firstTexts = queryVerseTexts(firstWhere, 900)
                val restTexts = queryVerseTexts(restWhere, entryCount - 900)

                verseTexts = concatArrays(firstTexts, restTexts)

            } else {
                verseTexts = queryVerseTexts(firstWhere, entryCount)
            }

            // Each row combines the parallel arrays at the same index. The texts depend on the
            // query returning exactly one row per entry in sorted order.
            for (i3 in 0 until entryCount) {

                mRecyclerViewItems.add(
                    VerseInfo(
                        mTitles[i3],
                        verseTexts!![i3],
                        mLabel[i3],
                        livro!![i3]!!.toInt(),
                        capitulo!![i3],
                        versiculo!![i3],
                        cores[i3],
                        mType[i3]
                    )
                )
            }
        }
    }

    /**
     * Lists the verses tagged with one marker. The keys have the form
     * "cores_<book>_<chapter>_<verse>", and each value is the marker code: a built-in color name
     * or a custom hex code.
     */
    fun loadColorItems(color: String?) {

        this.mRecyclerViewItems = ArrayList()

        val all = sharedPref!!.all
        var entryCount = 0

        for (key in all.keys) {
            if (key.startsWith("cores_")) {

                // A key is counted when its value starts with the requested code. The same test is
                // repeated below, so the count matches the number of filled slots.
                if (sharedPref!!.getString(key, "error")!!.startsWith(color!!)) {
                    entryCount++
                }
            }
        }

        // With no matching verses, a single placeholder row shows the marker1 message at the saved
        // reading position, with type "cores".
        if (entryCount == 0) {

            verseTexts = arrayOfNulls(1)
            livro = arrayOfNulls(1)
            capitulo = arrayOfNulls(1)
            versiculo = arrayOfNulls(1)
            livro!![0] = ThemeHelper.bookIndex(sharedPref!!.getString("livro", "01O")).toString()
            capitulo!![0] = sharedPref!!.getInt("cap", 1)
            versiculo!![0] = sharedPref!!.getInt("ver", 1)
            verseTexts!![0] = this.getString(R.string.marker1)

            this.mRecyclerViewItems.add(
                VerseInfo(
                    "",
                    verseTexts!![0],
                    "",
                    livro!![0]!!.toInt(),
                    capitulo!![0],
                    versiculo!![0],
                    getResources().getColor(R.color.fui_transparent),
                    "cores"
                )
            )

        } else {

            Log.v("bookmark2", "Cores " + entryCount)
            this.keys = arrayOfNulls(entryCount)

            var nextSlot = 0
            for (key in all.keys) {
                if (key.startsWith("cores_")) {
                    if (sharedPref!!.getString(key, "error")!!.startsWith(color!!)) {
                        // Unlike loadBookmarks, this parsing is not wrapped in a try and has no
                        // range handling. Each matching key must have three numeric parts.
                        val parts = key.split("_").toTypedArray()

                        val paddedBook = String.format("%03d", parts[1].toInt())
                        val paddedChapter = String.format("%03d", parts[2].toInt())
                        val paddedVerse = String.format("%03d", parts[3].toInt())

                        this.keys!![nextSlot] = "cores_" + paddedBook + "_" + paddedChapter + "_" + paddedVerse
                        Log.v("Bookmark: ", key)
                        nextSlot++
                    }
                }
            }

            // The zero-padded keys sort into book, chapter, verse order, which the database ORDER
            // BY must match.
            Arrays.sort(this.keys)

            var firstWhere: String = ""
            var restWhere: String = ""

            verseTexts = arrayOfNulls(entryCount)
            livro = arrayOfNulls(entryCount)
            capitulo = arrayOfNulls(entryCount)
            versiculo = arrayOfNulls(entryCount)

            val cores = IntArray(entryCount)
            val mLabel = arrayOfNulls<String>(entryCount)
            val mType = arrayOfNulls<String>(entryCount)
            val mTitles = arrayOfNulls<String>(entryCount)

            for (i3 in 0 until entryCount) {

                val parts = this.keys!![i3]!!.split("_").toTypedArray()

                livro!![i3] = parts[1].toInt().toString()
                capitulo!![i3] = parts[2].toInt()
                versiculo!![i3] = parts[3].toInt()

                // Rebuilds the key without padding so it can be used to read the stored value
                // again. For example, "cores_001_010_002" becomes "cores_1_10_2".
                this.keys!![i3] =
                    "cores_" + livro!![i3] + "_" + capitulo!![i3] + "_" + versiculo!![i3]

                // The stored value is the marker code that decides this row's color and label.
                val tipoCor = sharedPref?.getString(keys!![i3], "error") ?: "error"

                // Built-in names map to resource colors, and any other code is parsed as hex.
                cores[i3] = getColorByType(tipoCor)
                mLabel[i3] = getMarkerName(tipoCor)
                println("Alvaro - cores - 1 " + " - " + color)
                println("Alvaro - cores - 2 " + " - " + tipoCor)
                println("Alvaro - cores - 3 " + " - " + mLabel[i3])
                println("Alvaro - cores - 4 " + " - " + cores[i3])
                mType[i3] = "cores"

                    // The verses are fetched in two queries: the first 900 and the rest
                    if (i3 < 900) {
                        if (i3 == 0) {
                            firstWhere =
                                " ( livro = '" + ThemeHelper.bookCode(livro!![i3]!!.toInt()) + "' and capitulo = '" + capitulo!![i3].toString() + "' and versiculo = '" + versiculo!![i3] + "') "
                        } else {
                            firstWhere =
                                " ( livro = '" + ThemeHelper.bookCode(livro!![i3]!!.toInt()) + "' and capitulo = '" + capitulo!![i3].toString() + "' and versiculo = '" + versiculo!![i3] + "') OR " + firstWhere
                        }
                        mTitles[i3] =
                            modelos!![livro!![i3]!!.toInt()] + " " + capitulo!![i3].toString() + ":" + versiculo!![i3]
                    } else {

                        // Entries from index 900 on go into the second condition, just as in
                        // loadBookmarks.
                        if (i3 == 900) {
                            restWhere =
                                " ( livro = '" + ThemeHelper.bookCode(livro!![i3]!!.toInt()) + "' and capitulo = '" + capitulo!![i3].toString() + "' and versiculo = '" + versiculo!![i3] + "') "
                        } else {
                            restWhere =
                                " ( livro = '" + ThemeHelper.bookCode(livro!![i3]!!.toInt()) + "' and capitulo = '" + capitulo!![i3].toString() + "' and versiculo = '" + versiculo!![i3] + "') OR " + restWhere
                        }
                        mTitles[i3] =
                            modelos!![livro!![i3]!!.toInt()] + " " + capitulo!![i3].toString() + ":" + versiculo!![i3]

                    }


            }

            // Splits into 900 plus the remainder when there are more than 900 entries, keeping
            // texts aligned with entries by index.
            if (entryCount > 900) {

                val firstTexts = queryVerseTexts(firstWhere, 900)
                val restTexts = queryVerseTexts(restWhere, entryCount - 900)
                verseTexts = concatArrays(firstTexts, restTexts)

            } else {
                verseTexts = queryVerseTexts(firstWhere, entryCount)
            }

            Log.v("Bookmark2: ", firstWhere)

            for (i3 in 0 until entryCount) {

                mRecyclerViewItems.add(
                    VerseInfo(
                        mTitles[i3],
                        verseTexts!![i3],
                        mLabel[i3],
                        livro!![i3]!!.toInt(),
                        capitulo!![i3],
                        versiculo!![i3],
                        cores[i3],
                        mType[i3]
                    )
                )

            }
        }
    }

    /**
     * Runs one query and returns the cleaned verse texts in row order, in an array of length n.
     * Slots with no row stay null, and any exception is swallowed, leaving the slots not yet
     * filled as null.
     */
    fun queryVerseTexts(pquery: String, n: Int?): Array<String?> {

        val output = arrayOfNulls<String>(n!!)

        // A new helper is created on every call and closed in the finally block below.
        this.mydb = BibleDatabaseHelper(this)

        try {
            // Errors from createDatabase and openDatabase are ignored. If the database cannot be
            // used, the query below fails and the caught exception leaves the output null.
            this.mydb.createDatabase()
        } catch (ioe: IOException) {
        }

        try {
            this.mydb.openDatabase()
        } catch (sqle: SQLException) {
        }

        try {
            val db = this.mydb.writableDatabase
            val columns = arrayOf("texto")

            Log.v("Bookmark2: ", pquery)

            // The ORDER BY is appended to the selection string, since the separate orderBy
            // argument is null. Rows come back sorted by book, chapter and verse.
            mSearchCursor = db.query(
                "bible",
                columns, pquery + " ORDER by livro,capitulo,versiculo", null, null, null, null

            )

            for (i1 in 0 until (mSearchCursor?.count ?: 0)) {

                mSearchCursor?.moveToPosition(i1)

                // Each text has every U+FFFD character replaced with "à" and "{~}" removed. The
                // text between <n> and </n> is also deleted, keeping the tags, so "a<n>x</n>b"
                // becomes "a<n></n>b".
                output[i1] = mSearchCursor?.getString(0)
                    ?.replace("\ufffd", "à")
                    ?.replace("{~}", "")
                    ?.replace("(?<=<n>).*?(?=</n>)".toRegex(), "")
            }

            mSearchCursor?.close()

        } catch (e: Exception) {
            // do nothing
        } finally {
            // The finally block closes the cursor and database on both success and failure. The
            // cursor may already have been closed in the try block.
            mSearchCursor?.close()
            this.mydb.close()
        }



        return output
    }

    /**
     * Each of the seven built-in names maps to its resource color. Any other value is treated as
     * hex digits, so "ff8800" becomes Color.parseColor("#ff8800"), and it must be a color that
     * parseColor accepts. The transparent starting value is always replaced.
     */
    fun getColorByType(TipoCor: String): Int {

        var cor: Int = getResources().getColor(R.color.anotacoes_bible_offline_transparent)


        if (TipoCor.contentEquals("amarelo")) {
            cor = getResources().getColor(R.color.anotacoes_bible_offline_amarelo)
        } else if (TipoCor.contentEquals("azul")) {
            cor = getResources().getColor(R.color.anotacoes_bible_offline_azul)
        } else if (TipoCor.contentEquals("verde")) {
            cor = getResources().getColor(R.color.anotacoes_bible_offline_verde)
        } else if (TipoCor.contentEquals("vermelho")) {
            cor = getResources().getColor(R.color.anotacoes_bible_offline_vermelho)
        } else if (TipoCor.contentEquals("laranja")) {
            cor = getResources().getColor(R.color.anotacoes_bible_offline_laranja)
        } else if (TipoCor.contentEquals("rosa")) {
            cor = getResources().getColor(R.color.anotacoes_bible_offline_rosa)
        } else if (TipoCor.contentEquals("roxo")) {
            cor = getResources().getColor(R.color.anotacoes_bible_offline_roxo)
        } else {
            cor = Color.parseColor("#" + TipoCor)
        }

        return cor
    }

    /**
     * Built-in names return the labels loaded in onCreate. Custom codes read "namemarker_<code>",
     * and the bookmark string is used when no name is found.
     */
    fun getMarkerName(TipoCor: String): String? {

        var label: String? =
            getString(R.string.bookmark)


        if (TipoCor.contentEquals("amarelo")) {
            label = nameMarkerAmarelo
        } else if (TipoCor.contentEquals("azul")) {
            label = nameMarkerAzul
        } else if (TipoCor.contentEquals("verde")) {
            label = nameMarkerVerde
        } else if (TipoCor.contentEquals("vermelho")) {
            label = nameMarkerVermelho
        } else if (TipoCor.contentEquals("laranja")) {
            label = nameMarkerLaranja
        } else if (TipoCor.contentEquals("rosa")) {
            label = nameMarkerRosa
        } else if (TipoCor.contentEquals("roxo")) {
            label = nameMarkerRoxo
        } else {
            label = sharedPref?.getString(
                "namemarker_${TipoCor}",
                getString(R.string.bookmark)
            ) ?: getString(R.string.bookmark)
        }

        return label
    }

    /**
     * The set of custom hex codes, read in onCreate and reloaded and edited by
     * confirmRemoveMarker.
     */
    fun getCustomColors(): MutableSet<String>? {
        return customColors
    }

    fun setCustomColors(customColors: MutableSet<String>?) {
        this.customColors = customColors

    }

    /**
     * Returns a new array with the first array's elements followed by the second's, so 900 and 100
     * texts give 1000 in order.
     */
    fun <T> concatArrays(first: Array<T>, second: Array<T>): Array<T> {
        return first + second
    }

}
