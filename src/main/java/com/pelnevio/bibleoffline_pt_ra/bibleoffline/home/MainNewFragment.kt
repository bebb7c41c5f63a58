/*
 * Implements the single-version chapter reader. loadChapter reads the stored position from the
 * "Options" preferences, fills verses from the bible table, and refreshes the list, menu, title
 * and history. The chapter buttons, the launch extras and the end of chapter audio each write
 * "livro"/"cap"/"ver" before loadChapter runs. Taps fill a sorted set of zero-based rows, which
 * the action buttons turn into colours, bookmarks, notes, copies and shares before clearing it.
 * Chapter audio binds AudioPlaybackService in onCreate, downloads the chapter file when needed,
 * then polls the service on a main-thread Handler to move the seek bar and grey the verse being
 * read.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home

import android.app.backup.BackupManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.text.ClipboardManager
import android.text.Html
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.bible.offline.data.db.helper.BibleDatabaseHelper
import app.model.ColorOption
import app.model.VerseData
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.AppBuy
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.adapter.ColorOptionAdapter
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.anotacoes.AnotacoesNew
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.cores.CoresNew
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.livro.LivroActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangSplitDialogActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings.FontMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.share.ShareImageActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer
import org.jetbrains.anko.doAsync
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.oracao.OracaoAPOActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe.SubApostolicaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.bookmark.CardBookmark
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca.NewBuscaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.DevocionaisActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.dicionario.DicionarioActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.game.GameMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox.InboxMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.mapa.MapaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy.NivLiveBuyActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.notes.CardNote
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.profetizando.ProfetizandoMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.talmidim.TalmidimActivityAnimation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSmoothScroller
import com.pelnevio.bibleoffline_pt_kja.R.id as ViewIds
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import java.io.BufferedInputStream
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.ServiceConnection
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pelnevio.bibleoffline_pt_ra.android.resources.AudioPlaybackService
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Cancels the dialog whose button was pressed; downloadAudio uses it as the close button of the
 * no-network message.
 */
private class DialogCancel : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}

/**
 * Same cancel-on-click behaviour, used by playDownloadedAudio for the missing-audio message.
 */
private class DialogCancelAlt : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}

private class DialogCancelAlt2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}

/**
 * Passed to doAsync, but all its work runs inside uiThread, because it reads the fragment's fields
 * and moves the RecyclerView. captured holds the chosen zero-based row and starts at 0 from a
 * fresh IntRef, so when no candidate is found the list goes to the top. Any exception, such as a
 * stored verse past the end of the loaded list in the first branch, is swallowed and the list
 * stays where it was.
 */
private class ScrollAction(
    private val outer: MainNewFragment.ScrollWorker,
    private val captured: Ref.IntRef
) : (AnkoAsyncContext<MainNewFragment.ScrollWorker>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<MainNewFragment.ScrollWorker>) {
        it.uiThread { _ ->
            try {
                if ((outer.fragment.bibleVersion() as String).contentEquals("ntlh") || (outer.fragment.bibleVersion() as String)
                        .contentEquals("msgpt")
                ) {
                    // Scroll to the last visible verse at or before the current one
                    for (i in outer.fragment.verseNumber() downTo 1) {
                        // Walks down from the current verse: with verse 5 it checks rows 4, 3, 2,
                        // 1, 0 and stops at the first whose visibilidade is 0 or null.
                        val item = outer.fragment.verses?.get(i - 1)
                        val vis = item?.visibilidade ?: 0
                        if (vis == 0) {
                            outer.fragment.smoothScroller()?.setTargetPosition((i - 1))
                            captured.element = (i - 1)
                            break
                        }
                    }
                } else {
                    // Only records the target on the shared CountScroller; the actual jump is done
                    // by scrollToPositionWithOffset below.
                    outer.fragment.smoothScroller()?.setTargetPosition((outer.fragment.verseNumber() - 1))
                    captured.element = (outer.fragment.verseNumber() - 1)
                }
                // Offset 0 puts the chosen row at the top edge, so verse 7 ends up as row 6
                // aligned to the top.
                outer.fragment.mainView.findViewById<RecyclerView>(ViewIds.recyclerView)
                    .apply {
                        (getLayoutManager() as LinearLayoutManager)
                            .scrollToPositionWithOffset(captured.element, 0)
                    }
            } catch (ignored: Exception) {
            }
        }
    }
}

/**
 * A LinearSmoothScroller whose alignment comes from the constructor on both axes. MainNewFragment
 * passes SNAP_TO_START, so a scroll aimed at a row stops with that row at the start.
 */
class CountScroller(
    view: RecyclerView?,
    private val paramCount: Int,
    ctx: Context
) : LinearSmoothScroller(ctx) {

    protected override fun getVerticalSnapPreference(): Int {
        return paramCount
    }

    protected override fun getHorizontalSnapPreference(): Int {
        return paramCount
    }
}

/**
 * Reads the next chunk of localIn into localData and returns the count, also leaving it in
 * capturedTemp so the caller writes the same number of bytes. The count is -1 at end of stream,
 * which ends the download loop.
 */
private class ReadAction(
    private val capturedTemp: Ref.IntRef,
    private val localIn: BufferedInputStream,
    private val localData: ByteArray
) : () -> Int {
    override fun invoke(): Int {
        capturedTemp.element = localIn.read(localData)
        return capturedTemp.element
    }
}

/**
 * Cancelling the download progress dialog does nothing more than close it, so the background
 * download still finishes and then tries to play.
 */
private object NoOpCancelInitialization : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
    }
}

/**
 * Negative button of the NIV purchase dialog; the AlertDialog dismisses itself after any button
 * press.
 */
private object NoOpClickInitialization : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}

private object NoOpClickInitialization2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}

/**
 * The plain reader (nav destination biblia_menu): one chapter of the main version ("versaob") at
 * the "livro"/"cap" preferences, scrolled to "ver". Tapping verses selects them for the same
 * actions as in MainSplitFragment: colour, bookmark, note, copy, share and share as a picture. The two
 * buttons open the previous and next chapter, the button after the last verse marks the chapter
 * read, and the options menu is the split reader's for one version.
 */
class MainNewFragment : Fragment() {

    /** Scrolls to the current verse once the list is shown (ScrollAction above does the work). */
    class ScrollWorker(val fragment: MainNewFragment)

    /**
     * Root of the inflated layout, set in onCreateView; the later view lookups all go through it,
     * so they must run after the view exists.
     */
    lateinit var mainView: View
    /**
     * Rows of the loaded chapter in query order, null until the first loadChapter. Positions in
     * selected, audioVerse and ScrollAction all index into this list.
     */
    var verses: MutableList<VerseData>? = null
    private var scroller: CountScroller? = null
    /**
     * Opened in onCreateView; onResume and onCreateOptionsMenu read it, so both rely on
     * onCreateView having run first.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * These values are defaults only until loadChapter copies the stored book, chapter, verse,
     * version and theme mode into them.
     */
    private var bookId = "01O"
    private var chapter = 1
    private var verse = 1
    private var version = "acf"
    private var themeMode = 0
    /**
     * Number of distinct chapters in bookId, counted in loadChapter; moveChapter compares chapter
     * against it to decide when to cross into the next book.
     */
    private var chapterCount = 1
    private var fontSize = 18f
    private var typeface: Typeface = Typeface.DEFAULT
    private var spacing = 0
    /**
     * Holds zero-based rows the reader tapped. Being a sorted set, it yields rows in verse order
     * whatever the tap order, so first() is the lowest verse and last() the highest. A second tap
     * on a row removes it.
     */
    private val selected = sortedSetOf<Int>()

    /**
     * Returned as Any; ScrollAction casts it back to String before comparing.
     */
    fun bibleVersion(): Any = version

    fun verseNumber(): Int = verse

    fun smoothScroller(): LinearSmoothScroller? = scroller

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainView = inflater.inflate(R.layout.fragment_mainnew, container, false)
        prefs = requireActivity().getSharedPreferences("Options", Context.MODE_PRIVATE)
        val recyclerView = mainView.findViewById<RecyclerView>(ViewIds.recyclerView)
        // The adapter is attached before any data exists; it shows no rows until loadChapter fills
        // verses.
        recyclerView.adapter = VerseAdapter()
        scroller = CountScroller(recyclerView, LinearSmoothScroller.SNAP_TO_START, requireContext())
        // fabava steps forward and fabvol steps back; both reach loadChapter through moveChapter.
        mainView.findViewById<FloatingActionButton>(ViewIds.fabava).setOnClickListener { moveChapter(1) }
        mainView.findViewById<FloatingActionButton>(ViewIds.fabvol).setOnClickListener { moveChapter(-1) }
        mainView.findViewById<ImageButton>(ViewIds.close_panel).setOnClickListener { clearSelection() }
        mainView.findViewById<ImageButton>(ViewIds.icon_copy).setOnClickListener { copySelection() }
        mainView.findViewById<ImageButton>(ViewIds.icon_bookmark).setOnClickListener { bookmarkSelection() }
        mainView.findViewById<ImageButton>(ViewIds.icon_edit).setOnClickListener { openNote() }
        mainView.findViewById<ImageButton>(ViewIds.icon_share).setOnClickListener { shareSelection() }
        mainView.findViewById<ImageButton>(ViewIds.icon_image_share).setOnClickListener { shareImage() }
        // The first element of each pair is the name applyColour writes under the cores_ keys, and
        // the same name is later passed to ThemeHelper.markerBackground when rows are drawn. It
        // therefore doubles as stored data.
        val colours = arrayListOf("amarelo" to R.string.amarelo, "vermelho" to R.string.vermelho, "verde" to R.string.verde,
            "azul" to R.string.azul, "laranja" to R.string.laranja, "rosa" to R.string.rosa, "roxo" to R.string.roxo)
            .mapTo(ArrayList()) { ColorOption(it.first, ThemeHelper.markerBackground(it.first, requireContext()), getString(it.second)) }
        // Appended last with a white swatch; picking it sends the name "more" down the same click
        // path as a real colour.
        colours.add(ColorOption("more", Color.WHITE, getString(R.string.more), true))
        mainView.findViewById<RecyclerView>(ViewIds.recyclerViewCores).adapter =
            ColorOptionAdapter(colours, requireContext()) { colour, _ -> applyColour(colour.nomeCor ?: "") }
        // Loads the stored chapter now; onStart may load again if launch extras change the
        // position.
        loadChapter()
        // As in MainSplitFragment: the rate/buy reminder counts this opening, unless ads are bought
        // off or a link opened the app.
        if (!prefs.getBoolean("compra_noads", false) && !prefs.getBoolean("deep_link", false)) {
            AppBuy.checkRateReminder(requireActivity())
        }
        return mainView
    }

    /**
     * Launch extras are applied here rather than in onCreateView; when they set a new position,
     * the chapter is read a second time so the list shows it.
     */
    override fun onStart() {
        super.onStart()
        if (handleLaunchExtras()) loadChapter()
    }

    /** The font screen's settings ("fonte", "fonte_tipo", "espac"), read again on every return to this screen. */
    override fun onResume() {
        super.onResume()
        fontSize = prefs.getFloat("fonte", 18f)
        // fonte_tipo picks by index: 0 default, 1 monospace, 2 sans serif, 3 serif.
        typeface = arrayOf(Typeface.DEFAULT, Typeface.MONOSPACE, Typeface.SANS_SERIF, Typeface.SERIF)[prefs.getInt("fonte_tipo", 0)]
        spacing = prefs.getInt("espac", 0)
        // Rebinding every row applies the new size, face and spacing, because onBindViewHolder
        // reads these fields on each bind.
        mainView.findViewById<RecyclerView>(ViewIds.recyclerView).adapter?.notifyDataSetChanged()
    }

    /** MainSplitFragment's menu for one version: book, chapter and version buttons, font, second version, search, clear. */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first leaves only new_menu_bible's items, whatever was in the menu before.
        menu.clear()
        inflater.inflate(R.menu.new_menu_bible, menu)
        val dark = ThemeHelper.isDarkMode(themeMode)
        val toolbar = activity?.findViewById<Toolbar>(ViewIds.toolbar)
        // Dark mode tints the overflow icon white; otherwise, when "escolheumenu" is 1, the
        // navigation icon is tinted black.
        if (dark) {
            toolbar?.overflowIcon?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.white), PorterDuff.Mode.SRC_ATOP)
        } else if (prefs.getInt("escolheumenu", 1) == 1) {
            toolbar?.navigationIcon?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.black), PorterDuff.Mode.SRC_ATOP)
        }
        // The version label is the third field of the pref_lang_new entry whose code matches.
        val versionLabel = resources.getStringArray(R.array.pref_lang_new).map { it.split(";") }
            .lastOrNull { it[0] == version }?.getOrNull(2) ?: ThemeHelper.versionLabel(version)
        // The version label falls back to ThemeHelper.versionLabel when no pref_lang_new entry
        // matches or the last matching one has fewer than three fields. Each action-view button
        // then gets its label, its colours and a click handler, and the list index (0 book, 1
        // chapter, 2 version) is what openPicker receives.
        listOf(Triple(ViewIds.bible_livros, ViewIds.bible_mode_livro, bookName()), Triple(ViewIds.bible_cap, ViewIds.bible_mode_cap, chapter.toString()),
            Triple(ViewIds.bible_lang, ViewIds.bible_mode_cap, versionLabel)).forEachIndexed { which, (item, id, label) ->
            val button = menu.findItem(item).actionView!!.findViewById<Button>(id)
            button.text = label
            button.setTextColor(if (dark) Color.WHITE else Color.BLACK)
            button.setBackgroundResource(if (dark) R.drawable.border_textview_white else R.drawable.border_textview_black)
            button.setOnClickListener { openPicker(which) }
        }
        // Search is hidden when the host is YourAppMainActivityDrawer and shown in any other host.
        menu.findItem(ViewIds.imagebusca).isVisible = activity !is YourAppMainActivityDrawer
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            ViewIds.changeFont -> startActivity(Intent(activity, FontMainActivity::class.java))
            ViewIds.changeVer -> startActivity(Intent(activity, LangSplitDialogActivity::class.java))
            ViewIds.imagebusca -> startActivity(Intent(activity, NewBuscaActivity::class.java))
            ViewIds.imageclear -> clearSelection()
            ViewIds.imageaudio -> playAudio(true)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /** As the split reader's toolbar buttons: 0 books, 1 chapters (with "tabcapo" = 1), 2 versions. */
    private fun openPicker(which: Int) {
        // commit writes synchronously, so the flag is stored before the picker activity is
        // started.
        if (which == 1) prefs.edit().putInt("tabcapo", 1).commit()
        // Request code 500 tags the picker's result; the slide-up animation is applied right after
        // the start.
        startActivityForResult(Intent(activity, if (which == 2) LangNewActivity::class.java else LivroActivity::class.java), 500)
        activity?.overridePendingTransition(R.anim.bottom_up, R.anim.bottom_down)
    }

    /**
     * The launching intent's extras, as MainSplitFragment reads them: "classw" opens its screen
     * (removed first, so it opens once); otherwise "livrow"/"capw"/"verw" choose the chapter to read
     * (true: the chapter to show changed).
     */
    private fun handleLaunchExtras(): Boolean {
        // No host activity means no extras to read and nothing to reload.
        val intent = activity?.intent ?: return false
        val classw = intent.getStringExtra("classw")
        if (classw != null) {
            intent.removeExtra("classw")
            // Plain screens, started with no extras. A classw value found in neither map and
            // matching no other branch is dropped without effect.
            val screens = mapOf<String, Class<*>>("nivlivebuy" to NivLiveBuyActivity::class.java, "devocional" to DevocionaisActivity::class.java,
                "mapa" to MapaActivity::class.java, "lang" to LangNewActivity::class.java, "bookmark" to CardBookmark::class.java,
                "busca" to NewBuscaActivity::class.java, "dicionario" to DicionarioActivity::class.java, "notes" to CardNote::class.java,
                "land" to SubApostolicaActivity::class.java, "oracaoapostolica" to OracaoAPOActivity::class.java,
                "inbox" to InboxMainActivity::class.java, "games" to GameMainActivity::class.java,
                "talmidim" to TalmidimActivityAnimation::class.java)
            // These names open ProfetizandoMainActivity with the mapped "tipo" extra, e.g. "nmm"
            // becomes "tab_devocionais_nmn_1".
            val tipos = mapOf("profetizando" to "profetizando", "miaf" to "miaf", "lumo" to "lumo", "nmm" to "tab_devocionais_nmn_1")
            when {
                screens.containsKey(classw) -> startActivity(Intent(activity, screens[classw]))
                tipos.containsKey(classw) -> startActivity(Intent(activity, ProfetizandoMainActivity::class.java).putExtra("tipo", tipos[classw]))
                // The three plan names go to plano_menu. With "escolheumenu" at 1 they use the nav
                // controller; otherwise they select that item in the bottom navigation.
                classw == "plano" || classw == "newplano" || classw == "newplanoapo" ->
                    if (prefs.getInt("escolheumenu", 1) == 1) NavHostFragment.findNavController(this).navigate(ViewIds.plano_menu)
                    else activity?.findViewById<BottomNavigationView>(ViewIds.nav_view)?.selectedItemId = ViewIds.plano_menu
                // webview needs "urlw" and opens nothing without it; "titlew" may be null.
                classw == "webview" -> intent.getStringExtra("urlw")?.let { ThemeHelper.openUrl(requireActivity(), it, intent.getStringExtra("titlew")) }
            }
        } else if (intent.getStringExtra("verw") != null) {
            // Missing or non-numeric parts fall back: no "livrow" keeps the stored book, a "capw"
            // of "x" keeps the stored chapter, and a bad "verw" becomes verse 1.
            prefs.edit().putString("livro", intent.getStringExtra("livrow") ?: prefs.getString("livro", "01O"))
                .putInt("cap", intent.getStringExtra("capw")?.toIntOrNull() ?: prefs.getInt("cap", 1))
                .putInt("ver", intent.getStringExtra("verw")?.toIntOrNull() ?: 1).commit()
            // Removing the three extras keeps a later onStart from resetting the position the
            // reader has moved to since.
            intent.removeExtra("livrow")
            intent.removeExtra("capw")
            intent.removeExtra("verw")
            // true makes onStart reload. The classw path returns false because the chapter shown
            // has not changed.
            return true
        }
        return false
    }

    /** Reads the chapter at the stored position from the main version's database. */
    fun loadChapter() {
        // Position and version are read from preferences every time, so callers change chapters by
        // writing these keys first.
        bookId = prefs.getString("livro", "01O") ?: "01O"
        chapter = prefs.getInt("cap", 1)
        verse = prefs.getInt("ver", 1)
        version = prefs.getString("versaob", getString(R.string.versaob)) ?: "acf"
        themeMode = prefs.getInt("modo", 0)
        val dbHelper = BibleDatabaseHelper(requireContext())
        dbHelper.createDatabase()
        dbHelper.openDatabase()
        val db = dbHelper.readableDatabase
        val list = ArrayList<VerseData>()
        // The "order by versiculo" is appended to the selection text, so rows come back in
        // versiculo order; each row becomes one VerseData of this book and chapter.
        db.query("bible", arrayOf("versiculo", "texto"), "livro = ? and capitulo = ? order by versiculo",
            arrayOf(bookId, chapter.toString()), null, null, null).use { c ->
            while (c.moveToNext()) {
                val item = VerseData()
                item.livro = bookId
                item.capitulo = chapter.toString()
                item.versiculo = c.getString(0)
                item.texto = c.getString(1)
                // Stored colours are attached here so the adapter can paint them without further
                // lookups; a missing key leaves cores null.
                item.cores = prefs.getString("cores_" + ThemeHelper.bookIndex(bookId) + "_" + chapter + "_" + item.versiculo, null)
                list.add(item)
            }
        }
        // Grouping by capitulo gives one row per chapter, so the cursor count is the chapter
        // total; a book with 50 chapters gives 50.
        db.query("bible", arrayOf("capitulo"), "livro = ? group by capitulo", arrayOf(bookId), null, null, null)
            .use { chapterCount = it.count }
        dbHelper.close()
        verses = list
        recordHistory()
        // Rebuilds the menu so the book and chapter buttons show the new labels.
        activity?.invalidateOptionsMenu()
        // Old selections index the previous chapter's rows, so they are dropped and the panel
        // hidden before the list is redrawn.
        selected.clear()
        showPanel()
        mainView.findViewById<RecyclerView>(ViewIds.recyclerView).adapter?.notifyDataSetChanged()
        // The title goes to whichever of the two host activities is present; any other host gets
        // none.
        val title = bookName() + " " + chapter
        (activity as? YourAppMainActivityDrawer)?.setToolbarTitle(title)
        (activity as? YourAppMainActivity)?.setToolbarTitle(title)
        // Verse 1 is already at the top, so only a later verse starts the scroll, which
        // ScrollAction performs on the main thread.
        if (verse > 1) {
            val worker = ScrollWorker(this)
            worker.doAsync(ScrollAction(worker, Ref.IntRef()))
        }
    }

    /**
     * As MainSplitFragment: "history" holds "book@chapter@verse@seconds" entries, newest first; each
     * chapter opened takes the first slot and the oldest entry drops out.
     */
    private fun recordHistory() {
        try {
            // With no "history" stored yet, a list of twenty placeholder entries is parsed
            // instead. A malformed stored value throws, and the catch leaves the old history
            // untouched.
            val entries = JSONArray(prefs.getString("history", List(20) { "\"01O@1@1@1434724751\"" }.joinToString(",", "[", "]")))
                .join(",").split(",").toTypedArray()
            // Moves each entry one slot later and overwrites the last: [A, B, …, T] becomes [A, A,
            // B, …, S] before slot 0 is replaced.
            for (j in entries.size - 1 downTo 1) entries[j] = entries[j - 1]
            // The time part is the current time in whole seconds (milliseconds divided by 1000).
            entries[0] = bookId + "@" + chapter + "@" + verse + "@" + System.currentTimeMillis() / 1000L
            prefs.edit().putString("history", entries.contentToString()).commit()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Looks up the name by book index in the name list for the current version.
     */
    private fun bookName(): String = ThemeHelper.bookNames(version, requireContext())[ThemeHelper.bookIndex(bookId)]

    /** step 1 = next chapter, -1 = previous; past the last chapter of a book comes the next book. */
    private fun moveChapter(step: Int) {
        val index = ThemeHelper.bookIndex(bookId)
        val editor = prefs.edit()
        editor.putInt("ver", 1)
        // Forward past the last chapter opens chapter 1 of the next book; after index 65 it wraps
        // to index 0.
        if (step > 0 && chapter >= chapterCount) {
            editor.putString("livro", ThemeHelper.bookCode(if (index == 65) 0 else index + 1)).putInt("cap", 1)
        } else if (step < 0 && chapter <= 1) {
            // Back before chapter 1 opens the previous book, with index 0 wrapping to 65. That
            // book's chapter count comes from the database so its last chapter opens, and maxOf
            // keeps the result at least 1 when the book has no rows.
            val previous = if (index == 0) 65 else index - 1
            val dbHelper = BibleDatabaseHelper(requireContext())
            dbHelper.openDatabase()
            val last = dbHelper.readableDatabase.query("bible", arrayOf("capitulo"), "livro = ? group by capitulo",
                arrayOf(ThemeHelper.bookCode(previous)), null, null, null).use { it.count }
            dbHelper.close()
            editor.putString("livro", ThemeHelper.bookCode(previous)).putInt("cap", maxOf(last, 1))
        } else {
            // Inside the book the step is simply added: chapter 3 with step -1 becomes 2.
            editor.putInt("cap", chapter + step)
        }
        // Committed before loadChapter, because loadChapter reads the position back from
        // preferences.
        editor.commit()
        // Tells Android's backup service that the preferences changed, so they are included in the
        // next backup.
        BackupManager(requireContext()).dataChanged()
        loadChapter()
    }

    /**
     * HTML tags in the text are stripped: verse "3" with "<i>In</i> the beginning" gives "3. In
     * the beginning".
     */
    private fun verseText(item: VerseData): String =
        item.versiculo + ". " + Html.fromHtml(item.texto ?: "").toString()

    /**
     * Sorted positions make the text run in verse order, joined by single spaces.
     */
    private fun selectionText(): String =
        selected.joinToString(" ") { verseText(verses!![it]) }

    /**
     * Rows 1 and 4 selected in chapter 3 give "<book> 3: 2,5".
     */
    private fun reference(): String =
        ThemeHelper.bookNames(version, requireContext())[ThemeHelper.bookIndex(bookId)] + " " + chapter + ": " +
                selected.joinToString(",") { verses!![it].versiculo ?: "" }

    /**
     * The colour and action panel is visible exactly while something is selected.
     */
    private fun showPanel() {
        mainView.findViewById<LinearLayout>(ViewIds.hscrollcores).visibility =
            if (selected.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Redraws all rows so formerly selected ones lose their underline.
     */
    private fun clearSelection() {
        selected.clear()
        showPanel()
        mainView.findViewById<RecyclerView>(ViewIds.recyclerView).adapter?.notifyDataSetChanged()
    }

    /** Same keys as MainSplitFragment: cores_<bookIndex>_<chapter>_<verse> = colour name; "more" opens CoresNew. */
    private fun applyColour(name: String) {
        if (name == "more") {
            val intent = Intent(activity, CoresNew::class.java)
            // radif flags every row of the chapter: with five verses and rows 1 and 3 selected it
            // is [0,1,0,1,0].
            intent.putExtra("radif", IntArray(verses!!.size) { if (it in selected) 1 else 0 })
            intent.putExtra("livrod", bookId)
            intent.putExtra("capd", chapter)
            // Verse numbers and their plain texts go as two parallel arrays in selection order.
            intent.putExtra("versiculoArray", selected.map { verses!![it].versiculo }.toTypedArray())
            intent.putExtra("textoArray", selected.map { Html.fromHtml(verses!![it].texto ?: "").toString() }.toTypedArray())
            startActivity(intent)
        } else {
            val editor = prefs.edit()
            for (i in selected) {
                editor.putString("cores_" + ThemeHelper.bookIndex(bookId) + "_" + chapter + "_" + verses!![i].versiculo, name)
                // Setting cores on the loaded item lets the redraw in clearSelection show the
                // colour without reloading the chapter.
                verses!![i].cores = name
            }
            editor.commit()
            BackupManager(requireContext()).dataChanged()
        }
        // Runs after either branch, so the selection is gone even when CoresNew was opened.
        clearSelection()
    }

    /** As MainSplitFragment: the snackbar's undo removes exactly the bookmarks just written. */
    private fun bookmarkSelection() {
        val editor = prefs.edit()
        // The keys are built once and captured by the undo action, so undo still works after the
        // selection is cleared below.
        val keys = selected.map { "bookmark_" + ThemeHelper.bookIndex(bookId) + "_" + chapter + "_" + verses!![it].versiculo }
        for ((n, i) in selected.withIndex()) {
            // Each value reads "<book> <chapter>: <verse>. <text>"; a verse already bookmarked is
            // overwritten.
            editor.putString(keys[n], bookName() + " " + chapter + ": " + verseText(verses!![i]))
        }
        editor.commit()
        BackupManager(requireContext()).dataChanged()
        Snackbar.make(mainView, getString(R.string.bookmarkm), Snackbar.LENGTH_LONG).setAction(getString(R.string.undo)) {
            val undo = prefs.edit()
            keys.forEach { undo.remove(it) }
            undo.commit()
            // Uses the snackbar view's context, not the fragment's.
            BackupManager(it.context).dataChanged()
        }.show()
        clearSelection()
    }

    private fun copySelection() {
        val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard text is "<reference> <verses> - <app name>", the same string
        // shareSelection sends.
        clipboard.text = reference() + " " + selectionText() + " - " + getString(R.string.app_name)
        Snackbar.make(mainView, getString(R.string.copiarm), Snackbar.LENGTH_LONG).show()
        clearSelection()
    }

    private fun shareSelection() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, reference() + " " + selectionText() + " - " + getString(R.string.app_name))
        // The chooser asks which app receives the text each time.
        startActivity(Intent.createChooser(intent, getString(R.string.share)))
        clearSelection()
    }

    /** As the split reader's picture button: ShareImageActivity opens on the first selected verse. */
    private fun shareImage() {
        val intent = Intent(activity, ShareImageActivity::class.java)
        intent.putExtra("livrod", bookId)
        intent.putExtra("capd", chapter.toString())
        // first() is the lowest selected row, so the picture starts at the earliest verse; sver
        // lists every selected verse number joined by ";", e.g. "2;5".
        intent.putExtra("verd", verses!![selected.first()].versiculo)
        intent.putExtra("sver", selected.joinToString(";") { verses!![it].versiculo ?: "" })
        startActivity(intent)
        clearSelection()
    }

    /**
     * As the split reader's read button: flips "read_<book>_<chapter>", recounts "readtotal_<book>"
     * and, when the chapter is marked read, shows the count in CheckViewActivity.
     */
    private fun toggleRead() {
        // A chapter never marked counts as unread, so its first toggle marks it read.
        val read = !prefs.getBoolean("read_" + bookId + "_" + chapter, false)
        prefs.edit().putBoolean("read_" + bookId + "_" + chapter, read).commit()
        val total = ThemeHelper.storeReadTotal(prefs, bookId)
        if (read) {
            startActivity(Intent(activity, CheckViewActivity::class.java).putExtra("livro", bookName())
                .putExtra("cap", chapter).putExtra("readtotal", total))
        }
        // Position verses.size is the read-button row, so only its label is redrawn.
        mainView.findViewById<RecyclerView>(ViewIds.recyclerView).adapter?.notifyItemChanged(verses!!.size)
    }

    /** The note belongs to the last selected verse, as in MainSplitFragment. */
    private fun openNote() {
        // last() is the highest selected row: with rows 1 and 4 selected, the note is for verse 5
        // while shareText carries the full reference.
        val last = verses!![selected.last()].versiculo
        val intent = Intent(activity, AnotacoesNew::class.java)
        intent.putExtra("livrod", bookId)
        intent.putExtra("capd", chapter)
        intent.putExtra("verd", last)
        intent.putExtra("shareText", reference())
        intent.putExtra("shareText1", last)
        // Any note already stored for that verse is passed in; a missing key gives an empty
        // string.
        intent.putExtra("shareText3", prefs.getString("anotacoes_" + ThemeHelper.bookIndex(bookId) + "_" + chapter + "_" + last, ""))
        startActivity(intent)
        clearSelection()
    }

    /** The verses, then (after the last one, as in the split reader) the read button. */
    private inner class VerseAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * viewType 1 builds the read Button and any other type a plain TextView; sizes are set in
         * code instead of inflating a layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = if (viewType == 1) Button(parent.context).apply { id = ViewIds.hybrid } else TextView(parent.context)
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return object : RecyclerView.ViewHolder(view) {}
        }

        /**
         * Only the row after the last verse is type 1.
         */
        override fun getItemViewType(position: Int) = if (position == verses?.size) 1 else 0

        /**
         * An empty or unloaded chapter shows no rows, not even the read button; n verses give n +
         * 1 rows.
         */
        override fun getItemCount() = (verses?.size ?: 0).let { if (it > 0) it + 1 else 0 }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The extra last row: its label depends on "read_<book>_<chapter>" (progress_naolido
            // when read, progress_lido when not), and a click runs toggleRead.
            if (position == verses!!.size) {
                (holder.itemView as Button).setText(if (prefs.getBoolean("read_" + bookId + "_" + chapter, false))
                    R.string.progress_naolido else R.string.progress_lido)
                holder.itemView.setOnClickListener { toggleRead() }
                return
            }
            val item = verses!![position]
            val view = holder.itemView as TextView
            view.text = verseText(item)
            // spacing adds to the bottom padding only: "espac" of 6 gives 18 below each verse.
            view.setPadding(24, 12, 24, 12 + spacing)
            view.textSize = fontSize
            view.typeface = typeface
            val colour = item.cores
            // A stored colour sets both the background and a matching text colour for the theme
            // mode. Without one, the background is cleared, which matters because views are
            // reused.
            if (colour != null) {
                view.setBackgroundColor(ThemeHelper.markerBackground(colour, view.context))
                view.setTextColor(ThemeHelper.markerTextColor(colour, view.context, themeMode))
            } else {
                view.setBackgroundColor(Color.TRANSPARENT)
                view.setTextColor(ThemeHelper.textColor(view.context, themeMode))
            }
            // Applied after the marker colour, so the verse being read is light grey even when it
            // carries a marker.
            if (position == audioVerse) view.setBackgroundColor(Color.LTGRAY)
            // Selection shows as underline, set or cleared on every bind because recycled views
            // keep their old paint flags.
            view.paintFlags = if (position in selected) view.paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
            else view.paintFlags and android.graphics.Paint.UNDERLINE_TEXT_FLAG.inv()
            view.setOnClickListener {
                // remove returns false when the row was not selected, so one tap adds it and the
                // next tap removes it.
                if (!selected.remove(position)) selected.add(position)
                showPanel()
                notifyItemChanged(position)
            }
        }
    }

    // ---- Chapter audio (menu item imageaudio), played as MainSplitFragment plays it for one version ----

    private var audioService: AudioPlaybackService? = null
    /**
     * True between connection and disconnection; onDestroy unbinds only while it is true.
     */
    private var serviceBound = false
    /** Verse start times in seconds from the file's album tag, or the single entry "naotem" without one. */
    private var audioTimes = arrayOf("naotem")
    /** The zero-based verse being read, drawn grey by VerseAdapter; -1 for none. */
    private var audioVerse = -1
    /**
     * Counts the one-second waits in startAudioPlayback; it is reset to 0 once the panel is shown.
     */
    private var retryCount = 0
    /** The chapter being played ("<book>_<chapter>"): the polling stops once another chapter is shown. */
    private var audioChapter = ""
    /**
     * Runs all polling on the main thread, where the view updates must happen; onDestroy removes
     * its pending callbacks.
     */
    private val audioHandler = Handler(Looper.getMainLooper())
    private val audioConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of another type leaves audioService null. The methods below that need the
            // service then return early or skip the call.
            audioService = (binder as? AudioPlaybackService.LocalBinder)?.service
            serviceBound = true
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            serviceBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Bound once per fragment with BIND_AUTO_CREATE, so the service exists before any playback
        // and stays bound until onDestroy.
        requireActivity().bindService(Intent(activity, AudioPlaybackService::class.java), audioConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        // Pending polls are removed first so none runs after the fragment is destroyed.
        audioHandler.removeCallbacksAndMessages(null)
        if (serviceBound) requireActivity().unbindService(audioConnection)
        serviceBound = false
        super.onDestroy()
    }

    /** The chapter file, under the external files directory as the split reader stores it. */
    private fun audioPath() = "/" + requireActivity().packageName + "/" + version + "/mp3/" + bookId + "_" + chapter + ".mp3"

    /**
     * The relative path is joined under the app's external files directory: version acf, book 01O,
     * chapter 3 ends in acf/mp3/01O_3.mp3.
     */
    private fun audioFile() = File(requireActivity().getExternalFilesDir(null), audioPath())

    /**
     * preview: from the menu, where a chapter already playing only shows or hides the player; false
     * when the next chapter carries the audio on. NIV audio beyond Genesis and Matthew needs the
     * "compra_niv" purchase; a chapter not stored yet is downloaded first.
     */
    private fun playAudio(preview: Boolean) {
        // The call made at the end of a chapter passes false, so a playing service never
        // short-circuits it.
        if (preview && audioService?.isPlaying == true) {
            showPlayer(mainView.findViewById<View>(ViewIds.playeraudio).visibility != View.VISIBLE)
            return
        }
        // Any other NIV book without the purchase flag stops at the dialog, whose positive button
        // opens NivLiveBuyActivity; nothing plays.
        if (version == "niv" && bookId != "01O" && bookId != "40N" && !prefs.getBoolean("compra_niv", false)) {
            AlertDialog.Builder(requireActivity()).setTitle(R.string.nivbuydialogtitle).setMessage(R.string.nivbuydialogtext)
                .setCancelable(true)
                .setPositiveButton(R.string.nivbuydialogviewprice) { _, _ -> startActivity(Intent(activity, NivLiveBuyActivity::class.java)) }
                .setNegativeButton(R.string.cancel, NoOpClickInitialization).show()
        } else if (audioFile().exists()) {
            playDownloadedAudio()
        } else {
            downloadAudio()
        }
        // Runs after every branch, so requesting audio always clears the verse selection.
        clearSelection()
    }

    /**
     * Fetches <base>/audio/<version>/16/<book>_<chapter>.mp3 (remote config "hostaudio" replaces the
     * base) as the split reader's DownloadAudioTask does: a reported length under 1000 bytes is not
     * saved, and playDownloadedAudio then reports the missing file.
     */
    private fun downloadAudio() {
        // activeNetworkInfo is null with no network at all, which also shows the message.
        val network = (requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        if (network?.isConnectedOrConnecting != true) {
            AlertDialog.Builder(requireActivity()).setMessage(R.string.isdownload).setCancelable(false)
                .setNegativeButton(R.string.close, DialogCancel()).create().show()
            return
        }
        val host = FirebaseRemoteConfig.getInstance().getString("hostaudio")
        // A remote value is used as given, with the version appended right after it and no slash
        // added.
        val url = URL((if (host.isEmpty()) ThemeHelper.baseUrl() + "/audio/" else host) + version + "/16/" + bookId + "_" + chapter + ".mp3")
        val file = audioFile()
        val dialog = ProgressDialog(requireActivity())
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        dialog.setMessage(getString(R.string.download))
        dialog.setOnCancelListener(NoOpCancelInitialization)
        dialog.show()
        doAsync {
            try {
                // A separate connection only reads the length. An unknown length arrives as -1 and
                // is skipped like a short one.
                val length = url.openConnection().contentLength
                if (length >= 1000) {
                    // Creates the version's mp3 folders on first use.
                    file.parentFile?.mkdirs()
                    val count = Ref.IntRef()
                    val data = ByteArray(1024)
                    BufferedInputStream(url.openStream()).use { input ->
                        FileOutputStream(file).use { output ->
                            val read = ReadAction(count, input, data)
                            var total = 0L
                            // Each pass reads up to 1024 bytes; the loop ends when ReadAction
                            // returns -1.
                            while (read() != -1) {
                                total += count.element
                                // Computed in Long so large files cannot overflow: 51,200 of
                                // 204,800 bytes gives 25.
                                val percent = (100L * total / length).toInt()
                                uiThread { dialog.progress = percent }
                                // Writes only count.element bytes, not the whole buffer, so a
                                // short final chunk is not padded.
                                output.write(data, 0, count.element)
                            }
                        }
                    }
                }
            } catch (ignored: Exception) {
                // A failed transfer deletes the partial file, so the next request downloads again
                // instead of playing a truncated chapter.
                file.delete()
            }
            // Runs whether or not the download succeeded; playDownloadedAudio checks for the file
            // itself.
            uiThread {
                dialog.dismiss()
                playDownloadedAudio()
            }
        }
    }

    /** Starts AudioPlaybackService with the split reader's extras, then waits for it to play. */
    private fun playDownloadedAudio() {
        try {
            val file = audioFile()
            if (!file.exists()) {
                AlertDialog.Builder(requireActivity()).setMessage(R.string.audio_error).setCancelable(true)
                    .setNegativeButton(R.string.close, DialogCancelAlt()).create().show()
                return
            }
            // Recorded before starting, so updateAudioProgress can tell when the reader has moved
            // to another chapter.
            audioChapter = bookId + "_" + chapter
            // The service receives the relative path from audioPath rather than the full File
            // path, together with the title, the book under key "01O", the chapter under key "1"
            // and the stored speed.
            requireActivity().startService(Intent(activity, AudioPlaybackService::class.java).setAction("action_play")
                .putExtra("audio_url", audioPath()).putExtra("title_url", bookName() + " - " + chapter)
                .putExtra("01O", bookId).putExtra("1", chapter).putExtra("speed", prefs.getFloat("speed_tipo", 1.0f)))
            // The album tag is read from the local file after the service starts; release runs in
            // finally even if reading fails.
            val retriever = MediaMetadataRetriever()
            val album = try {
                retriever.setDataSource(requireActivity(), Uri.fromFile(file))
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
            } finally {
                retriever.release()
            }
            startAudioPlayback(album)
        } catch (ignored: Exception) {
        }
    }

    /** Polls once a second, up to ten times, for the service to play; then shows the player. */
    private fun startAudioPlayback(timings: String?) {
        // Counts 0 through 10 pass the test, so at most eleven one-second waits happen. After that
        // the panel is shown whether or not playback began.
        if (audioService?.isPlaying != true && retryCount <= 10) {
            retryCount++
            audioHandler.postDelayed({ startAudioPlayback(timings) }, 1000L)
        } else {
            retryCount = 0
            // showAudioPanel returns at once if the service never bound.
            showAudioPanel(timings)
        }
    }

    /** The split reader's big player (title, times, speed) when big, else hidden (its mini player). */
    private fun showPlayer(big: Boolean) {
        // Whatever big is, the full control row is made visible and the three small buttons
        // hidden, so the big player always reopens in its full form.
        mainView.findViewById<View>(ViewIds.playeraudio).visibility = if (big) View.VISIBLE else View.GONE
        mainView.findViewById<View>(ViewIds.bigControls).visibility = View.VISIBLE
        for (id in intArrayOf(ViewIds.ButtonBackVM, ViewIds.ButtonPlayStopM, ViewIds.ButtonForwardVM)) {
            mainView.findViewById<View>(id).visibility = View.GONE
        }
    }

    private fun showAudioPanel(timings: String?) {
        val service = audioService ?: return
        // Unlike the menu label, this check skips entries with fewer than three fields before
        // reading index 2.
        val label = resources.getStringArray(R.array.pref_lang_new).map { it.split(";") }
            .lastOrNull { it.size > 2 && it[0] == version }?.get(2) ?: ThemeHelper.versionLabel(version)
        mainView.findViewById<TextView>(ViewIds.tituloAudio).text = String.format("%s %d - %s", bookName(), chapter, label)
        showPlayer(true)
        mainView.findViewById<View>(ViewIds.buttonAFechar).setOnClickListener {
            // The split reader's compact player: the small transport buttons beside the seek bar.
            mainView.findViewById<View>(ViewIds.bigControls).visibility = View.GONE
            for (id in intArrayOf(ViewIds.ButtonBackVM, ViewIds.ButtonPlayStopM, ViewIds.ButtonForwardVM)) {
                mainView.findViewById<View>(id).visibility = View.VISIBLE
            }
        }
        mainView.findViewById<View>(ViewIds.fecharAudio).setOnClickListener {
            // Closing stops the service, hides the player and clears the grey verse.
            service.stopPlayback()
            showPlayer(false)
            followVerse(-1)
        }
        val seekBar = mainView.findViewById<SeekBar>(ViewIds.SeekBarAudio)
        // The bar's range is the service's duration in milliseconds, the same unit the time text
        // below assumes.
        seekBar.max = service.duration
        // Each touch seeks to the bar's progress as read at that moment, and only while playing;
        // returning false lets the SeekBar handle the touch itself.
        seekBar.setOnTouchListener { _, _ ->
            if (service.isPlaying) service.seekTo(seekBar.progress)
            false
        }
        mainView.findViewById<TextView>(ViewIds.totalTime).text = service.durationText
        // An album tag of "0,5.2,11.8" becomes three timings. Without a tag, the single "naotem"
        // entry remains, and it matches no verse.
        audioTimes = timings?.split(",")?.toTypedArray() ?: arrayOf("naotem")
        // Starts the 500 ms polling loop for this chapter.
        updateAudioProgress()
        // Both play buttons start as pause because playback is running; either one toggles it.
        for (id in intArrayOf(ViewIds.ButtonPlayStop, ViewIds.ButtonPlayStopM)) {
            mainView.findViewById<ImageButton>(id).setImageResource(R.drawable.ic_pause_black_24dp)
            mainView.findViewById<ImageButton>(id).setOnClickListener { togglePlayback() }
        }
        for (id in intArrayOf(ViewIds.ButtonBackV, ViewIds.ButtonBackVM)) {
            mainView.findViewById<View>(id).setOnClickListener { seekVerse(-1) }
        }
        for (id in intArrayOf(ViewIds.ButtonForwardV, ViewIds.ButtonForwardVM)) {
            mainView.findViewById<View>(id).setOnClickListener { seekVerse(1) }
        }
        val speedButton = mainView.findViewById<Button>(ViewIds.speedButton)
        // The label comes from MainSplitFragment.speedLabel for the stored speed, which defaults
        // to 1.0.
        speedButton.text = MainSplitFragment.speedLabel(prefs.getFloat("speed_tipo", 1.0f))
        speedButton.setOnClickListener { changePlaybackSpeed(speedButton) }
    }

    /**
     * Every 500 ms while playing: the seek bar, the time and the verse being read. Within 0.3 s of
     * the end the next chapter opens and its audio plays; a pause ends the polling.
     */
    private fun updateAudioProgress() {
        val service = audioService ?: return
        // When another chapter is showing, the grey row is cleared and polling stops, since
        // nothing is posted again.
        if (audioChapter != bookId + "_" + chapter) return followVerse(-1)
        try {
            val pos = service.currentPosition
            // Compared in seconds: with a 180,000 ms file, positions before 179.7 s keep polling
            // and anything later counts as the end.
            if (pos * 0.001 < service.duration * 0.001 - 0.3) {
                if (service.isPlaying) {
                    mainView.findViewById<SeekBar>(ViewIds.SeekBarAudio).progress = pos
                    mainView.findViewById<TextView>(ViewIds.actualTime).text =
                        String.format(Locale.ENGLISH, "%02d:%02d", pos / 60000, pos / 1000 % 60)
                    // Finds the first timing above the position: with "0,5.2,11.8" at 7.0 s this
                    // is index 2. Non-numeric entries count as -1.0 and never match.
                    val index = audioTimes.indexOfFirst { pos * 0.001 < (it.toDoubleOrNull() ?: -1.0) }
                    if (index >= 0) followVerse(index)
                    // Only this branch re-posts, so a pause (the next branch) ends the loop.
                    audioHandler.postDelayed({ updateAudioProgress() }, 500L)
                } else {
                    followVerse(-1)
                    service.pause()
                }
            } else if (activity != null) {
                // Runs only while a host activity exists, since moveChapter and playAudio need
                // one.
                followVerse(-1)
                service.pause()
                service.stopPlayback()
                // moveChapter writes and loads the next chapter, possibly the first of the next
                // book. playAudio(false) then downloads or plays it, so audio carries on chapter
                // after chapter.
                moveChapter(1)
                playAudio(false)
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Greys the verse being read (zero-based; -1 clears it). When the verse two rows on is not
     * fully shown, ScrollAction brings this one to the top, as MainSplitFragment.highlightVerse does.
     */
    private fun followVerse(index: Int) {
        // An unchanged index does nothing, so the 500 ms polls redraw rows only when the verse
        // changes.
        if (index == audioVerse) return
        val list = mainView.findViewById<RecyclerView>(ViewIds.recyclerView)
        // The old grey row is redrawn before audioVerse changes, so it loses its grey.
        if (audioVerse >= 0) list.adapter?.notifyItemChanged(audioVerse)
        audioVerse = index
        if (index < 0) return
        list.adapter?.notifyItemChanged(index)
        // Scrolls only when at least two timings follow this one and row index + 2 is not fully
        // visible: index 10 scrolls when the last fully visible row is below 12.
        if (index < audioTimes.size - 2 && (list.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition() < index + 2) {
            // ScrollAction reads verseNumber(), so setting verse to index + 1 makes it aim at row
            // index.
            verse = index + 1
            val worker = ScrollWorker(this)
            worker.doAsync(ScrollAction(worker, Ref.IntRef()))
        }
    }

    private fun togglePlayback() {
        val service = audioService ?: return
        // State is read before acting, so the icon below shows play after a pause and pause after
        // a resume.
        val playing = service.isPlaying
        if (playing) {
            service.pause()
        } else {
            try {
                service.play()
                // Resuming restarts the progress polling, which stopped at the pause.
                updateAudioProgress()
            } catch (ignored: IllegalStateException) {
                // If play throws IllegalStateException, the service is paused instead.
                service.pause()
            }
        }
        mainView.findViewById<ImageButton>(ViewIds.ButtonPlayStop)
            .setImageResource(if (playing) R.drawable.ic_play_arrow_black_24dp else R.drawable.ic_pause_black_24dp)
    }

    /**
     * step -1: to the start of the verse before the one being read (the chapter start from the second
     * verse); 1: to the start of the next verse, never past the last timing.
     */
    private fun seekVerse(step: Int) {
        val service = audioService ?: return
        // Non-numeric entries are dropped, so "naotem" leaves an empty list and neither step
        // seeks.
        val times = audioTimes.mapNotNull { it.toDoubleOrNull() }
        val index = times.indexOfFirst { service.currentPosition * 0.001 < it }
        // With timings 0, 5.2, 11.8, 20 and the position at 7 s, index is 2 and step -1 seeks to
        // times[0], 0 ms; at 3 s index is 1 and it seeks to 0.
        if (step < 0 && index >= 1) service.seekTo(if (index == 1) 0 else (times[index - 2] * 1000).toInt())
        // At 7 s, step 1 seeks to 11,800 ms; inside the last interval (index 3 of 4) it does
        // nothing.
        if (step > 0 && index >= 0 && index < times.size - 1) service.seekTo((times[index] * 1000).toInt())
    }

    /** Cycles 0.75 → 0.9 → 1.0 → 1.25 → 1.5 → 0.75 under "speed_tipo"; a stored speed outside it stays. */
    private fun changePlaybackSpeed(button: Button) {
        val speeds = listOf(0.75f, 0.9f, 1.0f, 1.25f, 1.5f)
        val now = prefs.getFloat("speed_tipo", 1.0f)
        // For example, 1.5 sits at index 4, and (4 + 1) % 5 = 0 gives 0.75.
        val next = if (now in speeds) speeds[(speeds.indexOf(now) + 1) % speeds.size] else now
        // With no bound service, the new speed is still stored and shown, and playDownloadedAudio
        // passes it on at the next play.
        audioService?.setPlaybackSpeed(next)
        prefs.edit().putFloat("speed_tipo", next).commit()
        button.text = MainSplitFragment.speedLabel(next)
    }
}
