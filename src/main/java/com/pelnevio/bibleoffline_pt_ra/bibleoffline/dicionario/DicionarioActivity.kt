/*
 * Displays a searchable list of dictionary entries and parses each entry's reference text into a
 * book, chapter and verse. onCreate picks the source: Portuguese versions split a string-array
 * resource, while others load a SQLite table through DictionaryDbHelper, first downloading its
 * file with DownloadDictionaryTask when isDatabaseAvailable() is false. Both sources fill the same
 * five parallel arrays. buildNotesInfo turns these into ReadingNote rows plus the letters and
 * letterIndexes jump list used by showLetterDialog and the scroll label. The search box filters
 * notesInfo as text changes and restores it on collapse, and a banner ad loads once after first
 * layout unless the no-ads flag is set.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.dicionario

import android.app.ProgressDialog
import android.app.backup.BackupManager
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.database.Cursor
import android.database.SQLException
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.AsyncTask
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.android.resources.NotesAdapter2
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton

import app.model.ReadingNote
import app.bible.offline.data.db.dictionary.DictionaryDbHelper

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.Locale

/**
 * Acts as its own SearchView text listener; onCreateOptionsMenu registers it on the search action.
 */
class DicionarioActivity : AppCompatActivity(), SearchView.OnQueryTextListener {
    /**
     * Opened on the "Options" file in onCreate; it supplies the no-ads flag, the theme mode and
     * the Bible version.
     */
    private var preferences: SharedPreferences? = null
    private var preferencesEditor: SharedPreferences.Editor? = null
    /**
     * Values of 1 or more make onCreate apply ThemeHelper.themeFor before inflating the layout;
     * the value also decides menu icon tinting.
     */
    private var themeMode = 0
    /**
     * Number of entries loaded, which is the length of all five parallel arrays.
     */
    private var itemCount = 0
    private var noAds: Boolean? = null
    private lateinit var alphabet: Array<String>
    /**
     * resultTitles, resultTexts, books, chapters and verses are parallel: index i in each
     * describes the same entry, and all five are reallocated together on every load.
     */
    private lateinit var resultTitles: Array<String?>
    private lateinit var resultTexts: Array<String?>
    /**
     * Only set by loadEntriesForLetter and closed in its finally block.
     */
    private var cursor: Cursor? = null
    lateinit var chapters: Array<Int?>
    lateinit var verses: Array<Int?>
    lateinit var books: Array<String?>
    private var progressDialog: ProgressDialog? = null
    private lateinit var adapter: NotesAdapter2
    private lateinit var notesInfo: ArrayList<ReadingNote>
    /**
     * letters and letterIndexes are parallel: letters[k] is a header shown in the jump dialog and
     * letterIndexes[k] is the list position of the first entry under it.
     */
    private lateinit var letters: ArrayList<String>
    private lateinit var letterIndexes: ArrayList<Int>
    private lateinit var adView: AdView
    /**
     * Guards the global-layout listener so the banner is requested only once.
     */
    private var adLoaded = false
    /**
     * Local copy of the downloaded dictionary inside filesDir; onCreate gives it the same file
     * name as downloadUrl.
     */
    var dictionaryFilePath: String = ""
        private set
    /**
     * Replaced in onCreate by a URL built from ThemeHelper.baseUrl() and the version-specific file
     * name.
     */
    private var downloadUrl: String = "https://cdn.example/dicionario/libplayservices.jpg"
    var bibleVersion: String? = null
        private set
    /**
     * Created only for non-Portuguese versions; closed in both onStop and onDestroy.
     */
    var dbHelper: DictionaryDbHelper? = null

    /**
     * Lists the collected headers; choosing row which scrolls so the entry at letterIndexes[which]
     * sits at the top (offset 0). The positions refer to the full list built by buildNotesInfo.
     */
    private fun showLetterDialog() {
        val builder = AlertDialog.Builder(this)
        val letterAdapter: ArrayAdapter<String> = ArrayAdapter(
            this,
            android.R.layout.select_dialog_item,
            letters
        )
        // Cancel only dismisses the dialog.
        builder.setNegativeButton(
            getString(android.R.string.cancel),
            DismissClickListener
        )
        builder.setAdapter(
            letterAdapter,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    val rvTemas = findViewById<RecyclerView>(R.id.temasList)
                    val layoutManager =
                        rvTemas.layoutManager as LinearLayoutManager?
                    layoutManager!!.scrollToPositionWithOffset(letterIndexes[which], 0)
                }
            }
        )
        builder.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val backUpMan = BackupManager(this)
        preferences = getSharedPreferences("Options", MODE_PRIVATE)
        preferencesEditor = preferences?.edit()
        noAds = preferences?.getBoolean("compra_noads", false)
        themeMode = preferences?.getInt("modo", 0)!!
        bibleVersion = preferences
            ?.getString("versaob", getString(R.string.versaob))
        // Mode 0 keeps the manifest theme; setTheme has to run before setContentView to affect the
        // inflated views.
        if (themeMode >= 1) {
            setTheme(
                ThemeHelper.themeFor(
                    themeMode,
                    true
                )
            )
        }
        setContentView(R.layout.activity_temas_main)
        Log.v("dicionario", "Entrei 1")
        val filePt = "libplayservicesPT.jpg"
        val fileEn = "libplayservices.jpg"
        var fileName = fileEn
        if (ThemeHelper.isPortuguese(bibleVersion)) {
            fileName = filePt
        }
        // The remote file and its local copy share fileName.
        downloadUrl = ThemeHelper.baseUrl() + "/dicionario/$fileName"
        dictionaryFilePath = (filesDir.toString() + "/" + fileName)
        // Both lists must exist before buildNotesInfo runs, because it appends to them.
        letters = ArrayList<String>()
        letterIndexes = ArrayList<Int>()
        findViewById<RecyclerView>(R.id.temasList).setHasFixedSize(true)
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        val rvTemas = findViewById<RecyclerView>(R.id.temasList)
        rvTemas.layoutManager = linearLayoutManager
        val recyclerView = findViewById<RecyclerView>(R.id.temasList)
        // Shows the header of the first visible row in the floating letter label. The catch covers
        // scrolls before notesInfo is assigned and NO_POSITION (-1) on an empty list.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int,
                dy: Int
            ) {
                super.onScrolled(recyclerView, dx, dy)
                try {
                    val mostVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition()
                    val currentLetter = findViewById<TextView>(R.id.letterFloat)
                    currentLetter.text = notesInfo[mostVisiblePosition].nota
                } catch (e: Exception) {
                    Log.v("dicionario", e.localizedMessage)
                }
            }
        })
        Log.v("dicionario", "Entrei 2")
        // Portuguese entries come from R.array.dicionariopt, each a title and a reference text
        // joined by |; tmp[0] is the title, tmp[1] the text.
        if (ThemeHelper.isPortuguese(bibleVersion)) {
            val list = resources.getStringArray(R.array.dicionariopt)
            itemCount = list.size
            resultTitles = arrayOfNulls(itemCount)
            resultTexts = arrayOfNulls(itemCount)
            books = arrayOfNulls(itemCount)
            chapters = arrayOfNulls(itemCount)
            verses = arrayOfNulls(itemCount)
            for (i in 0 until itemCount) {
                val tmp = list[i].split("|")
                books[i] = ThemeHelper.bookFromLink(tmp[1])
                // Chapter and verse are parsed around the first colon and stay 1 when there is no
                // colon or the text does not parse.
                val divide = tmp[1].split(":")
                chapters[i] = 1
                verses[i] = 1
                if (divide.size >= 2) {
                    try {
                        // The chapter is the last two characters before the colon with ; space , )
                        // and . removed: "Gn 12:3" gives 12, "Gn 1:3" gives " 1" and so 1, and
                        // maxOf lets "5:3" read just "5".
                        chapters[i] =
                            divide[0].substring(maxOf(0, divide[0].length - 2), divide[0].length).replace(";", "")
                                .replace(" ", "").replace(",", "")
                                .replace(")", "")
                                .replace(".", "").toInt()
                    } catch (e: NumberFormatException) {
                        chapters[i] = 1
                        Log.v("dicionario 1", e.localizedMessage)
                    }
                    // The verse reads at most three characters after the colon: "3" gives 3, "3."
                    // gives 3, and in "Gn 1:12; Ex 3:4" the part "12; Ex 3" starts with "12;",
                    // giving 12. An empty part fails toInt and keeps 1.
                    if (divide[1].length <= 1) {
                        try {
                            verses[i] = divide[1].substring(0, divide[1].length).replace(";", "").replace(" ", "").replace(",", "")
                                .replace(")", "")
                                .replace(".", "").toInt()
                        } catch (e: NumberFormatException) {
                            verses[i] = 1
                            Log.v("dicionario 2", e.localizedMessage)
                        }
                    } else if (divide[1].length == 2) {
                        try {
                            verses[i] = divide[1].substring(0, 2).replace(";", "").replace(" ", "")
                                .replace(",", "")
                                .replace(")", "")
                                .replace(".", "").toInt()
                        } catch (e: NumberFormatException) {
                            verses[i] = 1
                            Log.v("dicionario 3", e.localizedMessage)
                        }
                    } else {
                        try {
                            verses[i] = divide[1].substring(0, 3).replace(";", "").replace(" ", "").replace(",", "")
                                .replace(")", "")
                                .replace(".", "").toInt()
                        } catch (e: NumberFormatException) {
                            verses[i] = 1
                            Log.v("dicionario 4", e.localizedMessage)
                        }
                    }
                }
                resultTitles[i] = tmp[0]
                resultTexts[i] = tmp[1]
            }
            // Builds notesInfo and the jump lists from the arrays, shows them and hides the
            // spinner.
            adapter = NotesAdapter2(buildNotesInfo(), applicationContext)
            findViewById<RecyclerView>(R.id.temasList).adapter = adapter
            val progressBar = findViewById<ProgressBar>(R.id.progressBarCenter)
            progressBar.visibility = View.GONE
        } else {
            // Non-Portuguese versions use the database: when isDatabaseAvailable() is true it is
            // created, opened and read at once; otherwise the file is downloaded and the same
            // steps run in onPostExecute.
            dbHelper = DictionaryDbHelper(this)
            if (dbHelper!!.isDatabaseAvailable()) {
                try {
                    // An IOException here becomes an Error, which no catch in onCreate handles.
                    dbHelper!!.createDatabase()
                } catch (ioe: IOException) {
                    throw Error("Unable to create database")
                }
                try {
                    dbHelper!!.openDatabase()
                } catch (sqle: SQLException) {
                    throw sqle
                }
                // Position 1 only selects the first alphabet entry for the log line; the whole
                // table is read.
                loadEntriesForLetter(this, 1)
            } else {
                DownloadDictionaryTask().execute(downloadUrl)
            }
        }
        // Ads are skipped only when the stored purchase flag is true.
        if (noAds == false) {
            adView = AdView(this)
            // Once an ad arrives, the container background turns black.
            adView.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    val banner =
                        findViewById<FrameLayout>(R.id.ad_view_container)
                    banner.setBackgroundColor(Color.BLACK)
                }
            })
            val adContainer =
                findViewById<FrameLayout>(R.id.ad_view_container)
            adContainer.addView(adView)
            val vto = adContainer.viewTreeObserver
            // Waits for layout so the container has a width for adSize; adLoaded makes every later
            // layout pass do nothing.
            vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (!adLoaded) {
                        adLoaded = true
                        loadBannerAd()
                    }
                }
            })
        }
        title = getString(R.string.dicionario)
        // The floating button opens the header jump dialog.
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showLetterDialog()
            }
        })
        Log.v("dicionario", "Entrei 3")
    }

    /**
     * Copies the parallel arrays into ReadingNote objects in order and keeps them in notesInfo,
     * which search, collapse and the scroll label read later. A null chapter or verse becomes 0.
     */
    private fun buildNotesInfo(): List<ReadingNote> {
        notesInfo = ArrayList<ReadingNote>()
        var previousHeader = ""
        var i = 0
        val n = resultTitles.size
        while (i < n) {
            val note = ReadingNote()
            note.verses = books[i]
            note.title = resultTitles[i]
            note.subtitle = resultTexts[i]
            if (chapters[i] != null) {
                note.cap = chapters[i]!!
            } else {
                note.cap = 0
            }
            if (verses[i] != null) {
                note.ver = verses[i]!!
            } else {
                note.ver = 0
            }
            note.livro = books[i]
            // The header is the first two characters of the trimmed title, or one for a
            // one-character title: "Abraão" gives "Ab" and "A" gives "A".
            var mantravi = resultTitles[i]?.trim()?.toString()?.substring(0, 1)
            if (resultTitles[i]!!.trim().length > 1) mantravi = resultTitles[i]?.trim()?.toString()?.substring(0, 2)
            note.nota = mantravi.toString()

            // A header is recorded only when it differs from the previous entry's, so
            // letterIndexes holds the first index of each run; a header that returns after a
            // different one is recorded again.
            if (!note.nota.contentEquals(previousHeader)) {
                letters.add(note.nota)
                letterIndexes.add(i)
                previousHeader = note.nota
            }
            notesInfo.add(note)
            i++
        }
        return notesInfo
    }

    /**
     * Keeps, in order, the notes whose header or title contains text, ignoring case in the default
     * locale; an empty text matches every note.
     */
    private fun filterNotes(
        notes: List<ReadingNote>,
        text: String
    ): List<ReadingNote> {
        val keyword = text.lowercase(Locale.getDefault())
        val result: MutableList<ReadingNote> =
            ArrayList()
        for (note in notes) {
            val header = note.nota.lowercase(Locale.getDefault())
            val noteTitle = note.title.lowercase(Locale.getDefault())
            if (header.contains(keyword) || noteTitle.contains(keyword)) {
                result.add(note)
            }
        }
        return result
    }

    /**
     * Converts the container width to dp for an anchored adaptive banner: 1080 px at density 2.75
     * gives 392 dp.
     */
    private val adSize: AdSize
        private get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            var adWidthPixels =
                findViewById<FrameLayout>(R.id.ad_view_container).width.toFloat()
            // Fall back to the screen width while the container has not been laid out yet
            if (adWidthPixels == 0f) adWidthPixels = outMetrics.widthPixels.toFloat()
            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    /**
     * Needs adView to be initialized and is called only from the layout listener set up in
     * onCreate; unit id and size are set before loadAd.
     */
    private fun loadBannerAd() {
        adView.setAdUnitId(getString(R.string.banner_dicionariobiblico))
        adView.setAdSize(adSize)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_temas_biblia, menu)
        // When isDarkMode is true, every menu icon gets a white filter; mutate keeps the filter
        // off other users of the same drawable.
        val lightTheme = ThemeHelper.isDarkMode(themeMode)
        if (lightTheme) {
            val size = menu.size()
            for (i in 0 until size) {
                val item = menu.getItem(i)
                val drawable = item.icon
                drawable?.mutate()
                drawable?.setColorFilter(
                    ContextCompat.getColor(
                        this, R.color.white
                    ),
                    PorterDuff.Mode.SRC_ATOP
                )
            }
        }
        val searchViewItem = menu.findItem(R.id.action_search)
        val searchView = MenuItemCompat.getActionView(searchViewItem) as SearchView
        if (searchView != null) {
            searchView.setOnQueryTextListener(this)
        }
        MenuItemCompat.setOnActionExpandListener(searchViewItem,
            object : MenuItemCompat.OnActionExpandListener {
                // Collapsing restores the full list. Errors are ignored, such as when adapter is
                // not yet assigned during a download.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    try {
                        adapter.updateList(notesInfo)
                    } catch (e: Exception) {
                    }
                    return true // Return true to collapse action view
                }

                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true // Return true to expand action view
                }
            })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Releases the database helper and the ad view if they were created.
     */
    override fun onDestroy() {
        if (dbHelper != null) {
            dbHelper!!.close()
        }
        if (::adView.isInitialized) {
            adView.destroy()
        }
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * The entries are already copied into memory by then, so closing the database leaves the shown
     * list as it is.
     */
    override fun onStop() {
        super.onStop()
        if (dbHelper != null) {
            dbHelper!!.close()
        }
    }

    override fun onResume() {
        // adView exists only when ads are shown, so resume and pause are skipped otherwise.
        if (::adView.isInitialized) {
            adView.resume()
        }
        super.onResume()
    }

    override fun onPause() {
        if (::adView.isInitialized) {
            adView.pause()
        }
        super.onPause()
    }

    /**
     * For non-Portuguese versions this reads the whole dicionario table ordered by termo. Column 0
     * is the title and column 1 is the description, which is parsed for book, chapter and verse.
     * With no cursor, itemCount is 0. Any exception is logged and hides the progress bar,
     * leaving the list as it was. The cursor is closed when done.
     */
    private fun loadEntriesForLetter(
        context: Context?,
        position: Int
    ) {
        try {
            alphabet = resources.getStringArray(R.array.alfa_arrays)
            if (!ThemeHelper.isPortuguese(bibleVersion)) {
                // The query has no WHERE clause and returns every row; the like text in the log
                // line is not applied.
                val db = dbHelper!!.writableDatabase
                cursor = db.query(
                    "dicionario",
                    arrayOf(
                        "termo",
                        "descricao"
                    ),
                    null,
                    null,
                    null,
                    null,
                    "termo ASC"
                )
            }
            Log.v("dicionario", "termo like '" + alphabet[position - 1] + "%'")
            itemCount = cursor?.count ?: 0
            resultTitles = arrayOfNulls(itemCount)
            resultTexts = arrayOfNulls(itemCount)
            books = arrayOfNulls(itemCount)
            chapters = arrayOfNulls(itemCount)
            verses = arrayOfNulls(itemCount)
            for (i in 0 until itemCount) {
                // Row i of the cursor fills index i of each array; column 1 feeds both the book
                // lookup and the chapter and verse parsing.
                cursor?.moveToPosition(i)
                books[i] = ThemeHelper.bookFromLink(cursor?.getString(1))
                val divide = cursor!!.getString(
                    1
                ).split(":").toTypedArray()
                chapters[i] = 1
                verses[i] = 1
                if (divide.size >= 2) {
                    try {
                        // Same chapter and verse rules as the Portuguese branch in onCreate,
                        // applied to the descricao column.
                        chapters[i] =
                            divide[0].substring(divide[0].length - 2, divide[0].length).replace(";", "")
                                .replace(" ", "").replace(",", "")
                                .replace(")", "")
                                .replace(".", "").toInt()
                    } catch (e: NumberFormatException) {
                        chapters[i] = 1
                        Log.v("dicionario 1", e.localizedMessage)
                    }
                    if (divide[1].length <= 1) {
                        try {
                            verses[i] = divide[1].substring(0, 1).replace(";", "").replace(" ", "").replace(",", "")
                                .replace(")", "")
                                .replace(".", "").toInt()
                        } catch (e: NumberFormatException) {
                            verses[i] = 1
                            Log.v("dicionario 2", e.localizedMessage)
                        }
                    } else if (divide[1].length == 2) {
                        try {
                            verses[i] = divide[1].substring(0, 2).replace(";", "").replace(" ", "")
                                .replace(",", "")
                                .replace(")", "")
                                .replace(".", "").toInt()
                        } catch (e: NumberFormatException) {
                            verses[i] = 1
                            Log.v("dicionario 3", e.localizedMessage)
                        }
                    } else {
                        try {
                            verses[i] = divide[1].substring(0, 3).replace(";", "").replace(" ", "").replace(",", "")
                                .replace(")", "")
                                .replace(".", "").toInt()
                        } catch (e: NumberFormatException) {
                            verses[i] = 1
                            Log.v("dicionario 4", e.localizedMessage)
                        }
                    }
                }
                resultTitles[i] = cursor?.getString(0)
                resultTexts[i] = cursor?.getString(1)
            }
            // A new adapter replaces any previous one.
            adapter = NotesAdapter2(buildNotesInfo(), applicationContext)
            findViewById<RecyclerView>(R.id.temasList).adapter = adapter
            val progressBar = findViewById<ProgressBar>(R.id.progressBarCenter)
            progressBar.visibility = View.GONE
        } catch (e: Exception) {
            Log.v("dicionario", e.toString())
            findViewById<ProgressBar>(R.id.progressBarCenter).visibility = View.GONE
        } finally {
            cursor?.close()
        }
    }

    /**
     * Each keystroke filters the full notesInfo, not the previous result, so deleting characters
     * widens the list again.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        try {
            val notesToBeFiltered = filterNotes(
                notesInfo,
                newText
            )
            adapter.updateList(notesToBeFiltered)
        } catch (e: Exception) {
            Log.v("dicionario", e.localizedMessage)
        }
        return true
    }

    /**
     * Returning false leaves submit to SearchView's default handling; filtering already happened
     * in onQueryTextChange.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    /**
     * Downloads the dictionary file to dictionaryFilePath off the main thread behind a progress
     * dialog; on success it opens the database and loads the entries. The outcome travels through
     * the result field, not through the return value.
     */
    internal inner class DownloadDictionaryTask : AsyncTask<String?, String?, String?>() {
        private var result = ""
        protected override fun doInBackground(vararg params: String?): String? {
            var count: Int
            var connection: URLConnection? = null
            var input: InputStream? = null
            var output: OutputStream? = null
            try {
                val url = URL(params[0])
                connection = url.openConnection()
                connection.connect()

                // getting file length
                val lenghtOfFile = connection.contentLength

                // input stream to read file - with 8k buffer
                input = BufferedInputStream(url.openStream())

                // Output stream to write file
                output = FileOutputStream(dictionaryFilePath)
                // Copies 1 KB at a time. The percent is total*100/lenghtOfFile, so 512000 of
                // 2048000 bytes publishes "25".
                val data = ByteArray(1024)
                var total = 0L
                while (input.read(data).also { count = it } != -1) {
                    total += count.toLong()
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (total * 100 / lenghtOfFile).toInt())

                    // writing data to file
                    output.write(data, 0, count)
                }

                output.close()

                // closing streams
                input.close()
                // Set only after the whole stream is written; any exception sets "false" instead.
                result = "true"
            } catch (e: Exception) {
                Log.v("dicionario", e.localizedMessage)
                result = "false"
                // Removes a partial file so no truncated copy stays at dictionaryFilePath.
                File(dictionaryFilePath).delete()
            } finally {
                // On success the streams are already closed; an IOException from this second close
                // is ignored.
                try {
                    output?.close()
                } catch (e: IOException) {
                }
                try {
                    input?.close()
                } catch (e: IOException) {
                }
                (connection as? HttpURLConnection)?.disconnect()
            }
            // onPostExecute reads result rather than this null.
            return null
        }

        override fun onPostExecute(unused: String?) {
            try {
                progressDialog?.dismiss()

                // Only a completed download loads the entries. Only the non-Portuguese path ever
                // downloads.
                if (result.equals("true", ignoreCase = true)) {
                    try {
                        if (!ThemeHelper.isPortuguese(bibleVersion)) {
                            // Opens the downloaded database with a fresh helper, the same steps
                            // onCreate takes when the file is available.
                            dbHelper = DictionaryDbHelper(
                                this@DicionarioActivity
                            )
                            try {
                                dbHelper?.createDatabase()
                            } catch (ioe: IOException) {
                                throw Error("Unable to create database")
                            }
                            try {
                                dbHelper?.openDatabase()
                            } catch (sqle: SQLException) {
                                throw sqle
                            }
                            loadEntriesForLetter(
                                this@DicionarioActivity,
                                1
                            )
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    // On failure the spinner is hidden and an error toast is shown, and the list
                    // stays empty.
                    findViewById<ProgressBar>(R.id.progressBarCenter).visibility = View.GONE
                    Toast.makeText(this@DicionarioActivity, R.string.unknown_error, Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Log.v("dicionario", e.localizedMessage)
            }
        }

        /**
         * Keep track of the download progress.
         */
        protected override fun onProgressUpdate(vararg values: String?) {
            // Values are the percent strings published by doInBackground.
            progressDialog?.setProgress(Integer.parseInt(values[0]))
        }

        /**
         * Show a dialog box to track the file download.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(this@DicionarioActivity)
            progressDialog?.setMessage(this@DicionarioActivity.getString(R.string.progress_downloading))
            progressDialog?.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            // Cancelling only dismisses the dialog; with no cancel listener set, the task keeps
            // running.
            progressDialog?.setCancelable(true)
            progressDialog?.show()
        }
    }
}
