/*
 * Lists the user's verse notes, stored in the "Options" shared preferences under keys containing
 * "anotacoes_", as cards in a RecyclerView, with search, delete-all and an optional banner ad.
 * onCreate scans the preference keys and builds zero-padded sort keys so notes sort by book,
 * chapter and verse. It then fills parallel arrays of book numbers, chapters, verses and texts
 * that share one index per note. buildNotesInfo turns those arrays into notesInfo, the full list
 * given to NotesAdapter; searching swaps in filtered copies, and collapsing the search restores
 * notesInfo. When no note key exists, one placeholder entry built from the saved reading position
 * is shown instead.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.notes

import android.app.backup.BackupManager
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.NoteItem
import com.pelnevio.bibleoffline_pt_ra.android.resources.NotesAdapter
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import java.util.Locale

class CardNote : AppCompatActivity(), SearchView.OnQueryTextListener {

    private var preferences: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var container: ViewGroup? = null

    /**
     * Parallel with noteTexts, chapters and verses: index i of each describes the same note in
     * sorted order, and the decimal strings here are parsed back to Int in buildNotesInfo.
     */
    private var bookNumbers: Array<String?>? = null
    /**
     * Indexed by the integer book number, so every stored book number must be a valid index here
     * for its title to be built.
     */
    private var bookNames: Array<String>? = null
    private var noteTexts: Array<String?>? = null
    /**
     * Assigned only when at least one note key exists; buildNotesInfo reads it only when noNotes
     * is false, which keeps it from being read before assignment.
     */
    private lateinit var noteKeys: MutableList<String>
    private var chapters: Array<Int?>? = null
    private var verses: Array<Int?>? = null
    private var version: String? = null
    /**
     * True when the single placeholder entry is shown; its item then gets an empty title and no
     * key.
     */
    private var noNotes = false
    /**
     * Theme mode from the "modo" preference; 0 keeps the layout's default theme, 1 or more selects
     * ThemeHelper.themeFor(mode, true).
     */
    private var mode = 0
    private var adapter: NotesAdapter? = null
    /**
     * The full, unfiltered list; search results are new lists built from it, and forgetNote keeps
     * it in step with deletions made in the adapter.
     */
    private lateinit var notesInfo: MutableList<NoteItem>

    private var adView: AdView? = null
    private var adsPurchased = false
    /**
     * Makes loadAd run once, on the first global layout of the ad container, when its width is
     * known.
     */
    private var layoutReady = false

    /**
     * Reassigns notesInfo and adds one NoteItem per text, taking book, chapter and verse from the
     * same index in the parallel arrays. Any exception ends the loop, and notesInfo keeps the
     * items built before it. Example: bookNumbers[j] "2", chapters[j] 10 and verses[j] 5 give the
     * title bookNames[2] followed by " 10:5".
     */
    private fun buildNotesInfo(texts: Array<String?>?): MutableList<NoteItem> {
        notesInfo = mutableListOf()
        try {
            texts!!.indices.forEach { j ->
                val k = NoteItem().apply {
                    text = texts[j]
                    if (noNotes) {
                        title = ""
                    } else {
                        val bookNumInt = bookNumbers!![j]!!.toInt()
                        val bookTitle = bookNames!![bookNumInt]
                        title = "$bookTitle ${chapters!![j]}:${verses!![j]}"
                        key = noteKeys[j]
                    }
                    book = bookNumbers!![j]!!.toInt()
                    chapter = chapters!![j]
                    verse = verses!![j]
                }
                notesInfo.add(k)
            }
        } catch (ignored: Exception) {
        }
        return notesInfo
    }

    /**
     * Case-insensitive substring match on text or title in the default locale; an empty query
     * matches every item, so clearing the box shows all notes again. The input list is not
     * changed.
     */
    private fun filterNotes(list: List<NoteItem>, query: String): List<NoteItem> {
        val filter = query.lowercase(Locale.getDefault())
        val filterdNotes: MutableList<NoteItem> = mutableListOf()
        list.forEach { k ->
            val note = k.text.lowercase(Locale.getDefault())
            val title = k.title.lowercase(Locale.getDefault())
            //Mantém a nota se o texto ou o título contém o filtro digitado
            if (note.contains(filter) || title.contains(filter)) {
                filterdNotes.add(k)
            }
        }
        return filterdNotes
    }

    /**
     * Converts the container width from pixels to dp for the adaptive banner; if the container is
     * not laid out yet (width 0) the screen width is used. Example: 1080 px at density 2.75 gives
     * 392 dp.
     */
    private fun getAdSize(): AdSize {
        val displayMetrics = DisplayMetrics()
        @Suppress("DEPRECATION") val display = windowManager.defaultDisplay
        display.getMetrics(displayMetrics)
        val density = displayMetrics.density
        val adViewContainer = findViewById<FrameLayout>(R.id.ad_view_container)!!
        var adWidthPixels = adViewContainer.width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = displayMetrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Needs adView created in onCreate and the container laid out, so that getAdSize sees its real
     * width.
     */
    private fun loadAd() {
        adView!!.adUnitId = getString(R.string.banner_vazios)
        adView!!.setAdSize(getAdSize())
        val adRequest = com.google.android.gms.ads.AdRequest.Builder().build()
        adView!!.loadAd(adRequest)
    }

    /**
     * Negative-button handler that does nothing; the dialog closes on its own.
     */
    private object NoOpOnClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {}
    }

    /**
     * On confirm, removes every preference whose key contains "anotacoes_", commits synchronously,
     * tells the backup service the data changed, and recreates the activity so onCreate rebuilds
     * the list, which then shows the placeholder.
     */
    private fun showDeleteAllDialog() {
        val builder = AlertDialog.Builder(this@CardNote)
        builder.setTitle(getString(R.string.deleteall))
        builder.setMessage(getString(R.string.deletenotes))
        builder.setPositiveButton(android.R.string.yes) { _, _ ->
            preferences!!.all.keys.forEach { s: String ->
                if (s.contains("anotacoes_")) {
                    editor!!.remove(s)
                }
            }
            editor!!.commit()
            backupManager!!.dataChanged()
            recreate()
        }
        builder.setNegativeButton(android.R.string.no, NoOpOnClickListener)
        builder.show()
    }

    /** Drops a note that NotesAdapter deleted while showing a filtered copy of notesInfo. */
    fun forgetNote(item: NoteItem) {
        notesInfo.remove(item)
    }

    /**
     * Runs on every keystroke and filters the full notesInfo rather than the list on screen, so
     * deleting characters widens the results again.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        adapter!!.replaceNotes(filterNotes(notesInfo, newText))
        return true
    }

    /**
     * Returning false leaves submit to the SearchView's default handling; filtering already
     * happened while typing.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backupManager = BackupManager(this)
        //Pega o registo que contem a opção de versão escolhida em Opções
        //Se a chave não existir(true), insere a versão x desta bíblia ou seja VERSAOB
        preferences = getSharedPreferences("Options", MODE_PRIVATE)
        // The version defaults to R.string.versaob and selects the book name table used for
        // titles.
        version = preferences?.getString("versaob", getString(R.string.versaob))
        bookNames = ThemeHelper.bookNames(version, this)
        mode = preferences?.getInt("modo", 0) ?: 0
        adsPurchased = preferences?.getBoolean("compra_noads", false) ?: false
        //Cria um editor de arquivo de texto
        editor = preferences?.edit()
        //Carrega o modo diurno ou noturno escolhido pelo usuário
        if (mode >= 1) setTheme(ThemeHelper.themeFor(mode, true))
        // The setTheme call above has to come before this inflation to apply to the layout.
        setContentView(R.layout.cardnotesfragment)

        val allEntries = preferences!!.all
        // count sizes the arrays below; it includes every matching key, even ones that later fail
        // to parse.
        var count = 0
        allEntries.keys.forEach { s: String ->
            if (s.contains("anotacoes_")) count++
        }
        if (count != 0) {
            noNotes = false
            noteKeys = mutableListOf()
            val storedKeys = mutableMapOf<String, MutableList<String>>()
            allEntries.keys.forEach { s: String ->
                if (s.contains("anotacoes_")) {
                    // Keys have the form anotacoes_Book_Chapter_Verse; a literal "null" part
                    // becomes 1 and each number is padded to three digits, so string order matches
                    // numeric order. Example: anotacoes_2_10_5 becomes anotacoes_002_010_005,
                    // which sorts before anotacoes_010_001_001. A key that fails to parse is
                    // logged and left out of noteKeys.
                    try {
                        //s = "anotacoes_Livro_Capitulo_Versiculo"
                        Log.v("Notas 0", s)
                        //Separa a chave pela tag _ e guarda as partes num array
                        val parts = s.split("_").toTypedArray()
                        Log.v("Notas 0", "" + parts.size)
                        if (parts[1].contentEquals("null")) parts[1] = "1"
                        if (parts[2].contentEquals("null")) parts[2] = "1"
                        if (parts[3].contentEquals("null")) parts[3] = "1"
                        val paddedBook = String.format("%03d", parts[1].toInt())
                        val paddedChapter = String.format("%03d", parts[2].toInt())
                        Log.v("Notas 100", "Nao deu pau")
                        val paddedVerse = String.format("%03d", parts[3].toInt())
                        Log.v("Notas 101", "Deu pau")
                        val sortKey = "anotacoes_" + paddedBook + "_" + paddedChapter + "_" + paddedVerse
                        noteKeys.add(sortKey)
                        // A list per sort key, because different stored keys can pad to the same
                        // sort key, as "2" and "02" both give "002".
                        storedKeys.getOrPut(sortKey) { mutableListOf() }.add(s)
                    } catch (ex: Exception) {
                        Log.v("Notas 0", ex.toString() + "")
                    }
                }
            }
            try {
                val keys = noteKeys
                //Ordena o array de chaves das anotacoes em ordem livro, capitulo depois versiculo
                keys.sort()
                // Sized by count, so when some keys failed to parse the trailing slots stay null.
                noteTexts = arrayOfNulls(count)
                bookNumbers = arrayOfNulls(count)
                chapters = arrayOfNulls(count)
                verses = arrayOfNulls(count)
                for (i in keys.indices) {
                    Log.v("Notas 05", keys[i].toString() + " " + i)
                    // Takes the next original key for this sort key, so duplicates sharing one
                    // sort key are each read once, in insertion order.
                    val storedKey = storedKeys[keys[i]]?.removeAt(0)
                    val parts = keys[i].split("_").toTypedArray()
                    if (parts[1].contentEquals("null")) parts[1] = "1"
                    if (parts[2].contentEquals("null")) parts[2] = "1"
                    if (parts[3].contentEquals("null")) parts[3] = "1"
                    // toInt drops the padding again, and the key is rebuilt unpadded
                    // ("002_010_005" becomes "2_10_5"); the text is read and edited under the stored key.
                    bookNumbers!![i] = parts[1].toInt().toString()
                    chapters!![i] = parts[2].toInt()
                    verses!![i] = parts[3].toInt()
                    keys[i] = storedKey ?: ("anotacoes_" + bookNumbers!![i].toString() + "_" + chapters!![i].toString() + "_" + verses!![i])
                    // "error" is shown as the text when the key is not in the preferences.
                    noteTexts!![i] = preferences?.getString(keys[i], "error") ?: "error"
                }
            } catch (ex: Exception) {
                Log.v("Notas 1", ex.toString() + "")
            }
        } else {
            //Caso não haja notas cria arrays com uma entrada padrão
            noNotes = true
            noteTexts = arrayOfNulls(1)
            bookNumbers = arrayOfNulls(1)
            chapters = arrayOfNulls(1)
            verses = arrayOfNulls(1)
            // The placeholder points at the saved reading position in "livro", "cap" and "ver",
            // defaulting to "01O", chapter 1 and verse 1.
            val linnum = ThemeHelper.bookIndex(preferences?.getString("livro", "01O"))
            bookNumbers!![0] = linnum.toString()
            val ch = preferences?.getInt("cap", 1) ?: 1
            chapters!![0] = ch
            val ver = preferences?.getInt("ver", 1) ?: 1
            verses!![0] = ver
            noteTexts!![0] = getString(R.string.resultado2)
        }
        val list = findViewById<RecyclerView>(R.id.cardList)!!
        list.setHasFixedSize(true)
        val llm: LinearLayoutManager = LinearLayoutManager(this)
        llm.setOrientation(LinearLayoutManager.VERTICAL)
        list.setLayoutManager(llm)
        // Null here only when the try block threw before the arrays were created; a one-item
        // placeholder text is then used.
        if (noteTexts == null) {
            noNotes = true
            noteTexts = Array(1) { getString(R.string.resultado2) }
        }
        // The adapter gets this activity and the noNotes flag along with the built list.
        adapter = NotesAdapter(buildNotesInfo(noteTexts), this, container, noNotes)
        list.setAdapter(adapter)
        title = getString(R.string.anotacoes)
        // The banner is only built when "compra_noads" is false; otherwise adView stays null and
        // the lifecycle calls below do nothing.
        if (!adsPurchased) {
            adView = AdView(this).apply {
                // The container turns black only after an ad has actually loaded.
                adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        val adViewContainer: FrameLayout = this@CardNote.findViewById<FrameLayout>(R.id.ad_view_container)!!
                        adViewContainer.setBackgroundColor(Color.BLACK)
                    }
                }
                val adViewContainer = this@CardNote.findViewById<FrameLayout>(R.id.ad_view_container)!!
                adViewContainer.addView(this)
                val vto = adViewContainer.viewTreeObserver
                // The listener is never removed and fires on every layout pass; layoutReady limits
                // loadAd to the first one.
                vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (!layoutReady) {
                            layoutReady = true
                            this@CardNote.loadAd()
                        }
                    }
                })
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_notes, menu)
        // When ThemeHelper.isDarkMode(mode) is true, every menu icon gets a white tint; mutate
        // keeps the tint from reaching other users of the same drawable.
        val isLight = ThemeHelper.isDarkMode(mode)
        if (isLight) {
            for (i in 0 until menu!!.size()) {
                val drawable = menu.getItem(i).icon
                if (drawable != null) {
                    drawable.mutate()
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
                }
            }
        }

        val searchItem = menu!!.findItem(R.id.action_search)
        val searchView: SearchView = MenuItemCompat.getActionView(searchItem) as SearchView
        searchView.setOnQueryTextListener(this)
        MenuItemCompat.setOnActionExpandListener(
            searchItem,
            object : MenuItemCompat.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }

                // Collapsing the search puts the full unfiltered list back in the adapter.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    adapter!!.replaceNotes(notesInfo)
                    return true
                }
            }
        )
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // adView is null when ads were purchased, so these safe calls, and those in onPause and
        // onResume, are skipped then.
        adView?.destroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.erasenotes -> {
                showDeleteAllDialog()
                return true
            }

            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        adView?.pause()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }

}
