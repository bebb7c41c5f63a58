/*
 * Shows one page of a plan: a chapter of the Bible with a marked verse range, built from plan
 * entries that arrive either as a parcelable list or as one semicolon-separated item of a resource
 * array. onCreate reads preferences and intent extras, parses entries of the form
 * book_chapter[_first[_last]], picks the current one by chapterIndex and starts LoadBibleTask,
 * which queries SQLite in the background and fills the verses list shared with VerseCardAdapter.
 * Taps set flags in radifMarks; the palette, copy, share, bookmark, notes and audio actions read
 * those flags and then clear them through refreshVerses. Audio plays through the bound
 * AudioPlaybackService, downloading the chapter MP3 first when it is missing, and a 50 ms handler
 * loop moves the seek bar and highlights the verse that matches the playback position. Going to
 * another page starts a new activity for that page and finishes this one, and finishing the last
 * page of the last tab cancels the plan's alarm.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.Manifest
import android.app.Activity
import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.app.backup.BackupManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.database.Cursor
import android.database.SQLException
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.text.Html
import android.util.DisplayMetrics
import android.util.Log
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.android.vending.billing.IInAppBillingService
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_kja.R.id as ViewIds
import com.pelnevio.bibleoffline_pt_ra.android.resources.AudioPlaybackService
import com.pelnevio.bibleoffline_pt_ra.android.resources.NoteFormatter
import com.pelnevio.bibleoffline_pt_ra.android.resources.ShareOptionsAdapter
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe.SubApostolicaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca.NewBuscaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.adapter.ColorOptionAdapter
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.adapter.VerseCardAdapter
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.anotacoes.AnotacoesNew
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.cores.CoresNew
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangSplitDialogActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.ImagemPlanoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.VideoPlanoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy.NivBuyFragment
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings.FontMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.share.ShareImageActivity
import com.facebook.CallbackManager
import com.facebook.share.widget.ShareDialog
import com.facebook.share.model.ShareLinkContent
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.youtube.player.YouTubeIntents
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import app.bible.offline.data.db.helper.ApostolicaDatabaseHelper
import app.bible.offline.data.db.helper.BibleDatabaseHelper
import app.model.ColorOption
import app.model.ListItemInfo
import app.model.VideoInfo2
import app.model.VerseData
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.json.JSONArray

/**
 * Lifecycle: onCreate builds the UI and starts loading, onStart binds the audio service, onResume
 * and onPause resume and pause the banner, and onDestroy removes pending handler callbacks, closes
 * the databases and unbinds the service.
 */
class NewPlanoTexto : AppCompatActivity() {
    /**
     * Text size from the "fonte" preference, default 18. Each verse row receives it as fonte, and
     * the notes panel uses two points less.
     */
    private var fontSize: Float? = null
    /**
     * Position of this page among the plan entries, taken from the EXTRA_PLANO_TAB_VER extra and
     * clamped at 0. It selects bookCode, chapter and the verse range in onCreate, turns the next
     * button into a check on the last page, and is part of the progress key goToNextPage writes.
     */
    private var chapterIndex = 0
    /**
     * Holds the audio playback speed: read from "speed_tipo" (default 1.0), passed to the service
     * as "speed", and cycled and saved back by the speed button.
     */
    private var fontScale: Float? = null
    /**
     * Number of entries on this tab: the size of the passed list, or the number of
     * semicolon-separated parts of the resource item. Sizes bookLabels, chapterIds, planVersions
     * and commentFlags.
     */
    private var endPage = 0
    lateinit var colorLayout: LinearLayout
    /**
     * Starts as the EXTRA_PLANO_POS extra and is passed on as EXTRA_PAGE_TOTAL; on the last page
     * goToNextPage replaces it with the last tab index.
     */
    private var cachedCount = 0
    /**
     * Book code of each plan entry, the first underscore-separated part.
     */
    lateinit var bookLabels: Array<String?>
    /**
     * Apostolica notes per verse row, built by loadAponotes. A null slot means the verse has no
     * note, which leaves out the note marker and hides the notes panel for it.
     */
    lateinit var aponotes: Array<String?>
    lateinit var chapterIds: Array<Int?>
    /**
     * NIV verse HTML with each note body replaced by the note marker, one per row; this is the
     * unselected form restored on deselect or refresh.
     */
    lateinit var notiTexts: Array<String?>
    /**
     * NIV verse HTML with the notes inline inside bold braces; toggleVerseSelection swaps it in
     * while the verse is selected.
     */
    lateinit var noteTexts: Array<String?>
    /**
     * First verse (1-based) of each entry's range, 1 when the entry names only book and chapter.
     * The current page's value becomes audioStart.
     */
    lateinit var planVersions: Array<Int?>
    /**
     * Number of "<n>" notes in each NIV verse; the text swaps happen only where it is above zero.
     */
    lateinit var noteCounts: Array<Int?>
    /**
     * End of each entry's range: the fourth part, else the third, else 200. The current page's
     * value becomes verseStart.
     */
    lateinit var commentFlags: Array<Int?>
    /**
     * Selection flag per verse row, 1 selected and 0 not, recreated with the row count on each
     * load. The tool actions read it, refreshVerses resets it, and highlightVerse also flags the
     * verse being read.
     */
    lateinit var radifMarks: IntArray
    /**
     * Created only when ads are on; the scroll and lifecycle code checks isInitialized before
     * using it.
     */
    private lateinit var adView: AdView
    private var context: Context? = null
    /**
     * The "Options" preferences file: settings, highlight colors under cores_ keys, bookmarks,
     * notes, marker names and plan progress.
     */
    private var preferences: SharedPreferences? = null
    private var accentColor = 0
    /**
     * One editor shared by all writes here; each write is followed by commit(), which saves
     * synchronously.
     */
    private var prefsEditor: SharedPreferences.Editor? = null
    /**
     * Plan items passed in EXTRA_PLANO_MODEL. When present, next and previous pick the activity
     * for the target item by its namecod; when null, the entries come from a resource array.
     */
    private var bookmarks: ArrayList<ListItemInfo>? = null
    /**
     * dataChanged() is called after color and bookmark writes to ask for a backup of the changed
     * preferences.
     */
    private var backupManager: BackupManager? = null
    /**
     * Passage strings of this tab, one per page; when the list path is used, index w lines up with
     * bookmarks[w].
     */
    private var coreNames: MutableList<String>? = null
    lateinit var bookMenuItem: MenuItem
    private lateinit var chapterMenuItem: MenuItem
    private lateinit var langMenuItem: MenuItem
    lateinit var progressBar : ProgressBar
    /**
     * Rows of the current chapter, opened in doInBackground and closed in onPostExecute after its
     * count is copied into verseCount.
     */
    private var verseCursor: Cursor? = null
    /**
     * Rows of the titulos table for this chapter when that table exists; closed in onPostExecute.
     */
    private var chapterCursor: Cursor? = null
    /**
     * Purchase flag from "compra_apostolica"; together with bookCode it decides through
     * isBookUnlocked whether apostolica notes or the buy text are shown.
     */
    private var apoEnabled: Boolean? = null
    /**
     * Book names for the current version, indexed by ThemeHelper.bookIndex(bookCode).
     */
    lateinit var bookNames2 : Array<String>
    /**
     * Next-page button; shows a chevron, or a check on the last page.
     */
    lateinit var avaButton: FloatingActionButton
    lateinit var fabVolume : FloatingActionButton
    lateinit var fabVideo : FloatingActionButton
    /**
     * Code of the book being read: first from the "livro" preference, then replaced by the current
     * plan entry's book.
     */
    private var bookCode : String? = null
    private lateinit var bookTitle: String
    private lateinit var notesScroll: ScrollView
    private lateinit var notesText: TextView
    private var versionLabel: String? = null
    /**
     * Video id read from remote config for this chapter; the video button shows only when it has
     * more than one character.
     */
    private var passageTitle: String = ""
    /**
     * Boolean stored under the audioPath key and handed to the read row as readchapter; it is not
     * the service's playing state.
     */
    private var isPlaying = false
    /**
     * Key "read_<book>_<chapter>", for example read_40N_5; given to the read and ad rows as
     * readkey.
     */
    lateinit var audioPath: String
    /**
     * Value of the "modo" preference: selects the theme, the dark-mode menu tint and the colors
     * ThemeHelper returns for text, panels and markers; 0 keeps the activity's own theme.
     */
    private var boxedL: Int? = null
    /**
     * Key "readtotal_<book>", given to the read and ad rows as readtotalkey.
     */
    lateinit var audioUrl : String
    /**
     * Row count of the loaded chapter, set in onPostExecute; it bounds the selection loops over
     * radifMarks and verses.
     */
    private var verseCount = 0
    lateinit var callbackManager : CallbackManager
    /**
     * Index into typefaces from "fonte_tipo"; typefaces has four entries, so it must be 0 to 3.
     */
    private var fontType: Int = 0
    lateinit var shareDialog : ShareDialog
    /**
     * Value of the "power" preference; 1 keeps the screen on.
     */
    private var boxedQ: Int? = null
    private var bookIndex : Int? = null
    private var bookNumber: Int? = null
    /**
     * Remote config flag "bannerrect": adds an ad row to the list and installs the scroll listener
     * that hides the banner while that row shows.
     */
    private var bannerRect : Boolean = false
    /**
     * Value of the "rtitulos" preference; section titles are built only when it is 0.
     */
    private var boxedT: Int? = null
    private var analytics: FirebaseAnalytics? = null
    /**
     * ThemeHelper.bookIndex of the book stored in preferences, computed before the plan entry
     * replaces bookCode; the chapter count query uses it minus one.
     */
    private var backColor: Int? = null
    private var verses: MutableList<VerseData>? = null
    /**
     * Retry counter for waitForAudio, reset to 0 once the player panel opens.
     */
    private var verseIndex = 0
    private var adapter: VerseCardAdapter? = null
    /**
     * Value of "compra_noads"; when true no banner, ad row or scroll listener is created.
     */
    private var hasSelection = false
    /**
     * Value of "compra_niv"; startAudio reads it again just before deciding whether NIV audio
     * needs a purchase.
     */
    private var nivPurchased: Boolean? = null
    private var chapterLabel : String? = null
    /**
     * Value of "jesus_red", default true; when set, <J> spans in the verse text are turned into a
     * colored font span.
     */
    private var boxedZ: Boolean? = null
    /**
     * Tab index inside the plan, from EXTRA_PLANO_TAB; picks the resource item and is part of the
     * progress key.
     */
    private var indexZ : Int = 0
    private val typefaces = arrayOf(Typeface.DEFAULT, Typeface.MONOSPACE, Typeface.SANS_SERIF, Typeface.SERIF)
    /**
     * Version key; default "acf", replaced by the "versaob" preference in onCreate and read again
     * at the start of each load.
     */
    private var versionCode: String = "acf"
    private var chapter = 1
    /**
     * First verse (1-based) of the plan range. Clamped into the chapter in doInBackground,
     * scrolled to after the first load, and replaced by the "veredit" result of the notes screen.
     */
    private var audioStart = 1
    /**
     * End bound of the plan range: rows whose 0-based index is at or past it fall outside the
     * range.
     */
    private var verseStart = 1
    /**
     * Label of the last selected verse, set by openNotes and used in the notes key.
     */
    private lateinit var verseKey: String
    private var arrayName: String? = null
    /**
     * 1 until the first load completes; onPostExecute scrolls to audioStart only while it is 1 and
     * then sets it to 0, so later reloads keep the scroll position.
     */
    private var selectedVerse: Int? = 1
    /**
     * Row of the first selected verse, set by shareSelection; ShareTask adds one to it for the
     * link.
     */
    private var selectedVerseIndex: Int? = null
    /**
     * Guards the global layout listener so the banner is requested once.
     */
    private var adLoaded: Boolean = false
    /**
     * True while the ad row is among the visible rows, recomputed on each scroll.
     */
    private var adInList = false
    private var audioPlaying: Boolean = false
    /**
     * Whether the open database has a titulos table; decides where titles come from.
     */
    private var hasTitulos: Boolean? = null
    /**
     * Entries from NoteFormatter used for titles when there is no titulos table.
     */
    private var formattedNotes: Array<String>? = null
    /**
     * Timing list for the current audio, split from the MP3's album tag; "naotem" alone means no
     * timings.
     */
    private lateinit var tabNames: Array<String>
    /**
     * Palette entries: custom colors first, then the seven built-in ones, then "more"; filled once
     * by loadMarkerColors.
     */
    private var coresArray = ArrayList<ColorOption>()
    private var coresText: String? = null
    private var container: ViewGroup? = null
    /**
     * Replaced with ThemeHelper.baseUrl() plus "/audio/" before each download.
     */
    private var baseUrl =
        "https://cdn.example/audio/"
    /**
     * Runs the 50 ms progress loop and the one-second waitForAudio retries; onDestroy removes
     * everything posted to it.
     */
    private val handler = android.os.Handler()
    /**
     * Helpers for the regular and apostolica databases; LoadBibleTask closes and recreates the one
     * it needs on each load, and onDestroy closes both.
     */
    var bibleDatabase: BibleDatabaseHelper? = null
    var coresRepository: ApostolicaDatabaseHelper? = null
    private var billingService: IInAppBillingService? = null
    /**
     * Unbound in onDestroy only when billingService is non-null.
     */
    lateinit var serviceConnection: ServiceConnection

    companion object Companion {
        /**
         * Request code for the notes screen and, through currentWeek, for the "more" colors
         * screen; a RESULT_OK for it reloads the chapter.
         */
        private val REQUEST_CODE = 200
        /**
         * Request code for the storage permission, matched in onRequestPermissionsResult.
         */
        private val storagePermissionRequestCode = 0
        private val logTag = NewPlanoTexto::class.java.simpleName

        val currentWeek: Int
            get() = REQUEST_CODE
    }

    // Opens the language picker
    private val clickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            try {
                val i = Intent(this@NewPlanoTexto, LangNewActivity::class.java)
                // Request code 500 is not REQUEST_CODE, so its result goes to callbackManager in
                // onActivityResult.
                startActivityForResult(i, 500)
                overridePendingTransition(R.anim.bottom_up, R.anim.bottom_down)
            } catch (e: Exception) {
            }
        }
    }


    /**
     * Set when the binding connects; reading it earlier throws
     * UninitializedPropertyAccessException, which startAudio, startAudioPlayback and
     * syncAudioProgress catch.
     */
    lateinit var playbackService: AudioPlaybackService
    /**
     * True while the audio service is bound; onDestroy unbinds only then.
     */
    var notesLoaded = false

    /**
     * Bound in onStart with BIND_AUTO_CREATE.
     */
    private val audioServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // We've bound to AudioPlaybackService, cast the IBinder and get
            // AudioPlaybackService instance
            val binder = service as AudioPlaybackService.LocalBinder
            // The local binder hands back the service instance itself, so later calls go straight
            // to it.
            playbackService = binder.service
            notesLoaded = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            notesLoaded = false
        }
    }
    /**
     * Must run after setContentView and after verses is assigned, because the adapter keeps that
     * list object and LoadBibleTask later clears and refills the same list.
     */
    private fun initAdapter() {
        adapter = VerseCardAdapter(this.verses, this)
        adapter!!.setClickListener(object : VerseCardAdapter.ItemClickListener {
            // Uses the context field, which onCreate sets before calling initAdapter.
            private val gestureDetector = GestureDetector(this@NewPlanoTexto.context, SwipeListener())
            override fun onItemClick(position: Int, v: View) {
                // Implement the functionality you want to happen when user touches an item in the RecyclerView

                Log.d("Pergunta", "Vou clicar -1")
                Log.d("Pergunta", "onItemClick pos = $position")

                Log.d("Pergunta", "Vou clicar 0")
                // Tap and long press both call toggleVerseSelection with the item position, so a long press acts
                // just like a tap.
                toggleVerseSelection(position)
                Log.d("Pergunta", "Vou clicar 1")
            }

            override fun onItemLongClick(position: Int, v: View) {
                // Use this method to react to a long press
                Log.d("Pergunta", "onItemLongClick pos = $position")
                toggleVerseSelection(position)

            }

            // Every touch on a row goes to the gesture detector, so horizontal flings over the
            // list change pages.
            override fun onItemTouch(position: Int, v: View, event: MotionEvent) {
                gestureDetector.onTouchEvent(event)
            }

            // A finger moving right, with a positive x difference, goes to goToPreviousPage. Moving
            // left goes to goToNextPage.
            fun swipeRight() {

                goToPreviousPage()

                Log.d("Pergunta", "right 2")
            }

            fun swipeLeft() {
                goToNextPage()
                Log.d("Pergunta", "left 2")
            }

            fun swipeUp() {
                Log.d("Pergunta", "top 2")
            }

            fun swipeDown() {
                Log.d("Pergunta", "bottom 2")
            }

            // A fling counts when it travels more than 50 px along its main axis at more than 100
            // px/s. For example, 120 px left and 30 px down at 800 px/s is horizontal, passes both
            // limits, and calls swipeLeft and so goToNextPage.
            inner class SwipeListener : GestureDetector.SimpleOnGestureListener() {
                private val minDistance: Int
                private val minVelocity: Int

                init {
                    minDistance = 50
                    minVelocity = 100
                }

                /**
                 * Returning true claims the gesture, so the detector goes on to report onFling for
                 * it.
                 */
                override fun onDown(event: MotionEvent): Boolean {
                    Log.d("Pergunta", "onDown ")

                    return true
                }

                override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                    Log.d("Pergunta", "onFling")
                    try {
                        val yDifference = e2.y - e1.y
                        val xDifference = e2.x - e1.x
                        Log.v("Pergunta", "SWIPE "+abs(xDifference) + " Velo: " + abs(velocityX))
                        // The larger of the two distances picks the axis; vertical flings reach
                        // swipeUp or swipeDown, which only log.
                        if (abs(xDifference) > abs(yDifference)) {
                            // right left swipe

                            if (abs(xDifference) > minDistance && abs(velocityX) > minVelocity) {
                                if (xDifference > 0) {
                                    swipeRight()
                                } else {
                                    swipeLeft()
                                }
                            }
                        } else {



                            if (abs(yDifference) > minDistance && abs(velocityY) > minVelocity) {
                                if (yDifference > 0) {
                                    swipeDown()
                                } else {
                                    swipeUp()
                                }
                            }
                        }
                        return true
                    } catch (exception: Exception) {
                        // An exception reports the fling as not handled.
                        return false
                    }

                }
            }
        })
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = adapter
    }

    /**
     * Order matters: preferences and the theme come before setContentView, the plan entry is
     * chosen before the layout so bookCode and chapter are final, views are looked up only after
     * setContentView, and LoadBibleTask starts last once verses, the adapter and progressBar
     * exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        callbackManager = CallbackManager.Factory.create()
        shareDialog = ShareDialog(this)

        context = this
        backupManager = BackupManager(context)

        // Setup preferences
        preferences = this.getSharedPreferences("Options", Context.MODE_PRIVATE)

        // The shared editor used for every write on this screen.
        prefsEditor = preferences!!.edit()

        preferences?.getBoolean("salvarads", false)!!

        // Defaults: book "01O", chapter 1, verse 1; the chosen plan entry overrides all three
        // below.
        bookCode = preferences?.getString("livro", "01O")
        chapter = preferences?.getInt("cap", 1) ?: 1
        audioStart = preferences?.getInt("ver", 1) ?: 1
        Log.v(logTag, "CAP $chapter")
        Log.v(logTag, "VER $audioStart")
        fontSize = preferences?.getFloat("fonte",18F)!!
        preferences?.getInt("espac", 0)
        fontType = preferences?.getInt("fonte_tipo", 0)!!
        boxedL = preferences?.getInt("modo", 0)!!
        boxedQ = preferences?.getInt("power", 0)!!
        boxedT = preferences?.getInt("rtitulos", 0)!!
        preferences?.getInt("news2_762", 0)
        preferences?.getBoolean("config_first", false)
        versionCode = preferences?.getString("versaob", getString(R.string.versaob)).toString()
        preferences?.getBoolean("deep_link", false)
        bookNumber = preferences?.getInt("full", 0)!!
        preferences?.getString("history", "[\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\"]")
        // Computed here from the preference book, before bookCode is replaced by the plan entry.
        backColor = ThemeHelper.bookIndex(bookCode)

        verseIndex = 0
        preferences?.getInt("rinvite", 0)
        nivPurchased = preferences?.getBoolean("compra_niv", false)!!

        fontScale = preferences?.getFloat("speed_tipo",1.0f)!!


        // Provisional keys from the preference book and chapter; both are rebuilt once the plan
        // entry is chosen.
        audioPath = "read_" + bookCode + "_" + chapter
        audioUrl = "readtotal_" + bookCode!!
        isPlaying = preferences?.getBoolean(this.audioPath, false)!!
        boxedZ = preferences?.getBoolean("jesus_red", true)!!
        apoEnabled = preferences?.getBoolean("compra_apostolica", false)!!
        hasSelection = preferences?.getBoolean("compra_noads", false)!!


        // setTheme has to come before setContentView to affect the inflated views.
        if (boxedL!! >= 1) {
            setTheme(ThemeHelper.themeFor(boxedL, true))
        }

        updateAccentColor()


        // bannerrect is read from the currently active remote config values.
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        bannerRect = remoteConfig.getBoolean("bannerrect")

        val extras = intent

        // Plan position passed by the caller: tab, page, total count and, optionally, the list of
        // plan items.
        indexZ =  extras.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, 0)
        arrayName =  extras.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO)
        chapterIndex =  extras.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0)
        cachedCount = extras.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_POS, 0)
        bookmarks = extras.getParcelableArrayListExtra<ListItemInfo>(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL)

        // With a passed list, an item whose namecod is "versiculo" contributes its nota, for
        // example "40N_5_3_12"; every other item gets the placeholder "01O_1_1" so index w still
        // matches bookmarks[w] for navigation.
        if (bookmarks != null) {
            coreNames = ArrayList()

            endPage = bookmarks?.size ?: 0

            for (w in 0 until endPage) {

                val namecod =  bookmarks?.get(w)?.namecod ?: "zerado"

                if (namecod.contentEquals("versiculo")) {
                    coreNames?.add(w, (bookmarks?.get(w)?.nota ?: "01O_1_1"))
                } else {
                    coreNames?.add(w, "01O_1_1")
                }
            }
        } else {
            try {
                val res = resources
                // Without a list, the resource array named arrayName is read and its item at
                // indexZ is split on ";". For "40N_5_3_12;40N_6" this gives two pages. Any failure
                // leaves coreNames null and endPage 0.
                val changelog = res.obtainTypedArray(res.getIdentifier(arrayName, "array", packageName))
                coreNames = changelog.getString(indexZ)?.split(";")?.toMutableList()
                endPage = coreNames?.size ?: 0
            } catch (e: Exception) {
            }
        }

        bookLabels = arrayOfNulls(endPage)
        planVersions = arrayOfNulls(endPage)
        chapterIds = arrayOfNulls(endPage)
        commentFlags = arrayOfNulls(endPage)

        // Each entry is "book_chapter[_firstVerse[_lastVerse]]"
        for (x in 0 until endPage) {
            // Examples: "40N_5_3_12" gives book 40N, chapter 5, range 3 to 12; "40N_5_3" gives 3
            // to 3; "40N_5" gives 1 to 200. The chapter and verse parts go through toInt, so they
            // must be digits.
            val coreNamesEach : Array<String>? = coreNames?.get(x)?.split("_")?.toTypedArray()

            bookLabels[x] = coreNamesEach?.get(0)
            chapterIds[x] = coreNamesEach?.get(1)?.toInt()
            planVersions[x] = 1
            commentFlags[x] = 1

            if ((coreNamesEach?.size ?: 0) >= 3) {
                planVersions[x] = coreNamesEach?.get(2)?.toInt()
                if ((coreNamesEach?.size ?: 0) >= 4) {
                    commentFlags[x] = coreNamesEach?.get(3)?.toInt()
                } else {
                    commentFlags[x] = planVersions[x]
                }
            } else {
                planVersions[x] = 1
                commentFlags[x] = 200
            }
        }


        // A negative page index from the caller is treated as the first page.
        if (chapterIndex < 0) {
            chapterIndex = 0
        }

        // chapterIndex must be below endPage here, since it indexes the arrays just sized to
        // endPage.
        bookCode = bookLabels[chapterIndex]
        chapter = chapterIds[chapterIndex] ?: 1
        audioStart = planVersions[chapterIndex] ?: 1
        // The 200 from a two-part entry keeps every row below index 200 inside the range, so the
        // whole chapter is marked.
        verseStart = commentFlags[chapterIndex] ?: audioStart
        Log.v("NewPlanoTexto", "$audioStart" + " - " + "$verseStart")
        audioPath = "read_" + bookCode + "_" + chapter
        audioUrl = "readtotal_" + bookCode
        isPlaying = preferences?.getBoolean(audioPath, false)!!



        // Each pref_lang_new entry is split on ";": when its first part equals versionCode, its
        // third part becomes versionLabel.
        val listPanelItemsString = resources.getStringArray(R.array.pref_lang_new)
        val list = listPanelItemsString.toList()
        val listPanelItems = ArrayList(list)
        val array = arrayOfNulls<String>(listPanelItems.size)
        listPanelItems.toArray(array)
        for (i in array.indices) {

            val stringBuilder = array[i] ?.split(";")
            val aRR = stringBuilder?.get(0)
            if (aRR?.contentEquals(versionCode)!!) {
                versionLabel = stringBuilder!![2]
            }

        }

        bookIndex = 0

        // The "full" preference decides the window mode: 1 sets FLAG_FULLSCREEN, any other value
        // forces non-fullscreen.
        if (bookNumber == null || bookNumber!!.toInt() != 1) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        setContentView(R.layout.mainnew_fragment_new2)
        // The NIV buy screen opens over the whole reader.
        container = findViewById(ViewIds.coordinatorLayout)
        val filter = findViewById<ConstraintLayout>(R.id.InnerRelativeLayoutAD)
        var auxZ = ""




        title = ""

        // A one-span grid acts as a vertical list; the scroll listener and isVerseVisible cast the
        // layout manager to GridLayoutManager, so it has to stay one.
        val drawableRs = GridLayoutManager(this, 1)
        drawableRs.setOrientation(LinearLayoutManager.VERTICAL)
        val recyclerView = findViewById<RecyclerView>(ViewIds.recyclerView)
        recyclerView.setLayoutManager(drawableRs)

        // The scroll listener is added only when ads are on and the remote flag asks for an ad
        // row.
        if (hasSelection == false) {
            Log.v("ads", "Entrei Scroll -1")
            if (bannerRect == true) {
                Log.v("ads", "Entrei Scroll 0")
                // Hides the banner while an ad item of the list is on screen
                findViewById<RecyclerView>(ViewIds.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        Log.v("ads", "Entrei Scroll 1")
                    }
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        try {
                            if (!hasSelection) {
                                (recyclerView.getLayoutManager() as GridLayoutManager).let {
                                    // Walks the visible rows from first to last; if one is the ad
                                    // row, the banner container is hidden and the banner paused,
                                    // so only one ad shows at a time.
                                    val iList = it.findLastVisibleItemPosition()
                                    val qList = it.findFirstVisibleItemPosition()
                                    adInList = false
                                    var row = qList
                                    while (row <= iList) {
                                        val message: VerseData = verses!!.get(row)
                                        if (message.publicidade) {
                                            adInList = true
                                            if (this@NewPlanoTexto::adView.isInitialized) {
                                                findViewById<FrameLayout>(ViewIds.ad_view_container).setVisibility(View.INVISIBLE)
                                                adView.pause()
                                            }
                                        }
                                        if (row == iList) {
                                            break
                                        }
                                        row++
                                    }
                                    // Once no ad row is visible, a banner hidden by the loop above
                                    // is shown and resumed.
                                    if (!adInList && this@NewPlanoTexto::adView.isInitialized && findViewById<FrameLayout>(ViewIds.ad_view_container).getVisibility() == View.INVISIBLE) {
                                        findViewById<FrameLayout>(ViewIds.ad_view_container).setVisibility(View.VISIBLE)
                                        adView.resume()
                                    }

                                }
                            }
                        } catch (e: Exception) {

                        }
                    }
                })
            }
        }
        // The adapter built next keeps this list object; LoadBibleTask fills it in place, so it
        // must not be replaced later.
        verses = ArrayList<VerseData>()
        initAdapter()

        progressBar = this.findViewById<View>(com.tappx.sdk.android.R.id.progressBar) as ProgressBar

        // A "power" value of 1 keeps the screen on while this page is open.
        if (boxedQ != null && boxedQ!!.toInt() == 1) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }


        analytics = FirebaseAnalytics.getInstance(this)
        colorLayout = findViewById(R.id.hscrollcores)
        notesScroll = findViewById(R.id.scrollnotas)
        notesText = findViewById(R.id.textnotas)
        // Notes text is two points smaller than verse text, for example 16 with the default 18.
        notesText.textSize = fontSize!! - 2
        notesText.typeface = typefaces[fontType]


       val fabcopiarnota = findViewById<FloatingActionButton>(R.id.fabcopiarnota)
       fabcopiarnota.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                copyNotes()
            }
        })

        val fabshare = findViewById<FloatingActionButton>(R.id.fabsharenota)
        fabshare.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                sharePassage()
            }
        })
        val fabbuy = findViewById<FloatingActionButton>(R.id.fabbuy)
        fabbuy.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showBuyDialog()
            }
        })

        // For a locked book the note copy and share buttons give way to the buy button.
        if (!ThemeHelper.isBookUnlocked(bookCode, apoEnabled)) {
            fabcopiarnota.hide()
            fabshare.hide()
            fabbuy.show()
        } else {
            fabcopiarnota.show()
            fabshare.show()
            fabbuy.hide()
        }


        // Text, panel and background colors follow the "modo" value through ThemeHelper, and the
        // tool icons are tinted with the text color.
        notesText.setTextColor(ThemeHelper.textColor(this, boxedL))
       filter.setBackgroundColor(ThemeHelper.backgroundColor(this, boxedL))
        colorLayout.setBackgroundColor(ThemeHelper.panelColor(this,boxedL))
        findViewById<RecyclerView>(ViewIds.colorsRecycler).setBackgroundColor(ThemeHelper.panelColor(this,boxedL))
        findViewById<LinearLayout>(ViewIds.bottomBar).setBackgroundColor(ThemeHelper.panelColor(this,boxedL))
        findViewById<ImageButton>(ViewIds.toolAudio).setColorFilter (ThemeHelper.textColor(this, boxedL), PorterDuff.Mode.SRC_ATOP)
        findViewById<ImageButton>(ViewIds.toolColors).setColorFilter (ThemeHelper.textColor(this, boxedL), PorterDuff.Mode.SRC_ATOP)
        findViewById<ImageButton>(ViewIds.toolCopy).setColorFilter (ThemeHelper.textColor(this, boxedL), PorterDuff.Mode.SRC_ATOP)
        findViewById<ImageButton>(ViewIds.toolShare).setColorFilter (ThemeHelper.textColor(this, boxedL), PorterDuff.Mode.SRC_ATOP)
        findViewById<ImageButton>(ViewIds.toolBookmark).setColorFilter (ThemeHelper.textColor(this, boxedL), PorterDuff.Mode.SRC_ATOP)
        findViewById<ImageButton>(ViewIds.toolNotes).setColorFilter (ThemeHelper.textColor(this, boxedL), PorterDuff.Mode.SRC_ATOP)
        findViewById<ImageButton>(ViewIds.toolFont).setColorFilter (ThemeHelper.textColor(this, boxedL), PorterDuff.Mode.SRC_ATOP)
        // The tool bar acts on the selected verses: showControls shows it, refreshVerses (which clears the selection) hides it.
        findViewById<ImageButton>(ViewIds.toolAudio).setOnClickListener { startAudio(true) }
        // The colors tool only shows or hides the palette; the selection stays.
        findViewById<ImageButton>(ViewIds.toolColors).setOnClickListener { colorLayout.visibility = if (colorLayout.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
        findViewById<ImageButton>(ViewIds.toolCopy).setOnClickListener { copyVerses() }
        findViewById<ImageButton>(ViewIds.toolShare).setOnClickListener { shareSelection() }
        findViewById<ImageButton>(ViewIds.toolBookmark).setOnClickListener { saveBookmark() }
        findViewById<ImageButton>(ViewIds.toolNotes).setOnClickListener { openNotes() }
        // The font tool is the menu's font item.
        findViewById<ImageButton>(ViewIds.toolFont).setOnClickListener { onOptionsItemSelected(PopupMenu(this, it).menu.add(Menu.NONE, R.id.changeFont, Menu.NONE, R.string.plan_fonte)) }


        // Apostolica uses the background color for the palette strip and a background resource for
        // the notes panel.
        if (versionCode.contentEquals("apostolica")) {
            colorLayout.setBackgroundColor(ThemeHelper.backgroundColor(this, boxedL))
            findViewById<RecyclerView>(ViewIds.colorsRecycler).setBackgroundColor(ThemeHelper.panelColor(this,boxedL))
            notesScroll.setBackgroundResource(ThemeHelper.backgroundResource(this,boxedL))
        }

        // Needed before any book name lookup, such as the audio title or the video fallback title.
        bookNames2 = ThemeHelper.bookNames(versionCode, context!!)

        // Must run after setContentView because it looks up the palette list.
        loadMarkerColors()

        // The play button calls startAudio(false), which skips the player-bar toggle and goes
        // straight to the permission, purchase and file checks.
        val buttonPlay = findViewById<ImageButton>(ViewIds.playButton)
        buttonPlay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startAudio(false)
            }
        })

        val buttonShare = findViewById<ImageButton>(ViewIds.shareButton)
        buttonShare.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                shareSelection()
            }


        })

        val buttonCopy = findViewById<ImageButton>(ViewIds.copyButton)
        buttonCopy.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                copyVerses()
            }


        })

        val buttonRefresh = findViewById<ImageButton>(ViewIds.refreshButton)

        buttonRefresh.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                refreshVerses()
            }
        })

        val buttonBack = findViewById<ImageButton>(ViewIds.backButton)

        buttonBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                goToPreviousPage()
            }
        })




        // Tinted with the theme accent; its icon is a chevron, replaced by a check when
        // chapterIndex is the last entry, for example index 2 of 3.
        avaButton = findViewById<FloatingActionButton>(R.id.fabava)
        avaButton.backgroundTintList = ColorStateList.valueOf(ThemeHelper.attrColor(this, com.google.ads.mediation.inmobi.R.attr.colorAccent))
        var res2 = VectorDrawableCompat.create(resources, R.drawable.ic_chevron_right_black_24dp, theme)

        if (chapterIndex == endPage - 1)
            res2 = VectorDrawableCompat.create(resources, R.drawable.ic_check_black_24dp, theme)

        res2!!.setColorFilter(
                ContextCompat.getColor(this, R.color.white),
                PorterDuff.Mode.SRC_ATOP
        )
        avaButton.setImageDrawable(res2)


        avaButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                goToNextPage()
            }
        })
        avaButton.bringToFront()



        fabVolume = findViewById(R.id.fabvol)
        fabVolume.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startAudio(true)
            }
        })
        fabVolume.bringToFront()

        fabVideo = findViewById(R.id.fabvideo)
        fabVideo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openVideo()
            }
        })
        fabVideo.bringToFront()

        findViewById<CoordinatorLayout>(ViewIds.coordinatorLayout).bringToFront()

        // The remote config key is "livro_<book>" for Portuguese versions and "livro_en_<book>"
        // for English ones; other versions leave auxZ empty and get no video. An empty value is
        // parsed as "{}", and any parse failure leaves passageTitle empty.
        try {
            if (ThemeHelper.isPortuguese(versionCode)) {
                auxZ = "livro_" + bookCode
            }
            if (ThemeHelper.isEnglishVersion(versionCode)) {
                auxZ = "livro_en_" + bookCode
            }
            if (auxZ.contains("livro")) {
                var jsonFileString = "{}"
                if (remoteConfig.getString(auxZ).length != 0)
                    jsonFileString = remoteConfig.getString(auxZ)
                val rotuloLista = Gson().fromJson(jsonFileString, VideoInfo2::class.java)
                // Chapters are 1-based. Chapter 3 reads index 2, so it needs at least three video
                // entries. Otherwise passageTitle stays empty.
                if (rotuloLista != null && rotuloLista.video.size >= chapter) {
                    passageTitle = rotuloLista.video[chapter - 1]
                }
            }
        } catch (e: Exception) {
        }

        // Shows the video button only when a video id was found.
        updateVideoButton(true)

        // The volume button stays hidden on the first page; refreshVerses and onActivityResult
        // repeat this rule.
        if (chapterIndex == 0)
            fabVolume.hide()

        Log.v(logTag, "onCreateView 1 Antes AD")

        // Ads are built only when "compra_noads" is false. The AdView is added to its container
        // now, but the request waits for the first layout pass, because getAdSize reads the
        // container width.
        if (!hasSelection) {
            try {

                adView = AdView(this)
                adView.setAdListener(object : AdListener() {
                    override fun onAdLoaded() {
                        findViewById<FrameLayout>(com.pelnevio.bibleoffline_pt_ra.R.id.ad_view_container)!!.setBackgroundColor(android.graphics.Color.BLACK)


                    }
                })



                val layoutAD = findViewById<FrameLayout>(ViewIds.ad_view_container)
                layoutAD!!.addView(adView)


                layoutAD.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Loads the banner once, after the first layout pass
                        if (!adLoaded) {
                            // Set before loadBanner so later layout passes seen by this listener
                            // do not request again.
                            adLoaded = true
                            loadBanner()
                        }
                    }
                })
            } catch (e: Exception) {

        }
            } else {
            val layoutAD = findViewById<FrameLayout>(com.pelnevio.bibleoffline_pt_ra.R.id.ad_view_container)
            // With ads removed the container takes no space.
            layoutAD.visibility = View.GONE
        }


        val hideButton = findViewById<ImageButton>(ViewIds.hideButton)
        hideButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                hideControls()
            }
        })

        // Starts the background load; onPreExecute clears verses and shows progressBar, so both
        // must exist by now.
        LoadBibleTask().execute()

        getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)



    }

    /**
     * Builds the palette and its tap handler. Names of the seven built-in colors come from the
     * Marker<Color> preferences, falling back to string resources; custom colors come from the
     * "coresCustom" set, each named by "namemarker_<hex>".
     */
    private fun loadMarkerColors() {
        val nameAmarelo = preferences!!.getString("MarkerAmarelo", getString(R.string.amarelo))
        val nameVermelho = preferences!!.getString("MarkerVermelho", getString(R.string.vermelho))
        val nameVerde = preferences!!.getString("MarkerVerde", getString(R.string.verde))
        val nameAzul = preferences!!.getString("MarkerAzul", getString(R.string.azul))
        val nameLaranja = preferences!!.getString("MarkerLaranja", getString(R.string.laranja))
        val nameRosa = preferences!!.getString("MarkerRosa", getString(R.string.rosa))
        val nameRoxo = preferences!!.getString("MarkerRoxo", getString(R.string.roxo))

        // Each custom entry is a hex string without "#": "FF8800" parses, while a malformed value
        // throws IllegalArgumentException and is left out of the palette.
        val customSet = preferences!!.getStringSet("coresCustom", HashSet())
        val customList = ArrayList(customSet!!)
        for (name in customList) {
            val customName = preferences!!.getString("namemarker_$name", name)
            try {
                coresArray.add(ColorOption(name, Color.parseColor("#$name"), customName, false, false))
            } catch (e: IllegalArgumentException) {
                // Cor personalizada inválida formato
            }
        }


        coresArray.add(ColorOption("amarelo", resources.getColor(R.color.anotacoes_bible_offline_amarelo), nameAmarelo, false, false))
        coresArray.add(ColorOption("vermelho", resources.getColor(R.color.anotacoes_bible_offline_vermelho), nameVermelho, false, false))
        coresArray.add(ColorOption("verde", resources.getColor(R.color.anotacoes_bible_offline_verde), nameVerde, false, false))
        coresArray.add(ColorOption("azul", resources.getColor(R.color.anotacoes_bible_offline_azul), nameAzul, false, false))
        coresArray.add(ColorOption("laranja", resources.getColor(R.color.anotacoes_bible_offline_laranja), nameLaranja, false, false))
        coresArray.add(ColorOption("rosa", resources.getColor(R.color.anotacoes_bible_offline_rosa), nameRosa, false, false))
        coresArray.add(ColorOption("roxo", resources.getColor(R.color.anotacoes_bible_offline_roxo), nameRoxo, false, false))

        // "more" is the last entry and opens the custom colors screen instead of coloring.
        coresArray.add(ColorOption("more", resources.getColor(R.color.white), getString(R.string.more), true, false))

        val coresLista: RecyclerView = findViewById<RecyclerView>(R.id.recyclerViewCores)
        // Handles a palette tap by applying the tapped entry to every verse currently flagged in
        // radifMarks.
        coresLista.adapter = ColorOptionAdapter(coresArray, this, object : (ColorOption, Int) -> Unit {
            override fun invoke(coresButton: ColorOption, position: Int) {
                // Only the marker of the last handled verse goes into the snackbar. For example,
                // with rows 2 and 3 selected and "azul" tapped, both rows get azul and the
                // snackbar offers to rename MarkerAzul.
                try {
                    var markerName = ""
                    var keyName = ""
                    var confirm = false

                    val listarv2 = ArrayList<String>()
                    val listatx2 = ArrayList<String>()
                    var countArr = 0

                    for (i in 0 until verseCount) {
                        if (radifMarks[i] == 1) {
                            if (coresButton.nomeCor!!.contentEquals("amarelo")) {
                                setVerseColor("amarelo", i)
                                markerName = preferences!!.getString("MarkerAmarelo", getString(R.string.amarelo)).toString()
                                keyName = "MarkerAmarelo"
                                confirm = true
                            } else if (coresButton.nomeCor!!.contentEquals("azul")) {
                                setVerseColor("azul", i)
                                markerName = preferences!!.getString("MarkerAzul", getString(R.string.azul)).toString()
                                keyName = "MarkerAzul"
                                confirm = true
                            } else if (coresButton.nomeCor!!.contentEquals("verde")) {
                                setVerseColor("verde", i)
                                markerName = preferences!!.getString("MarkerVerde", getString(R.string.verde)).toString()
                                keyName = "MarkerVerde"
                                confirm = true
                            } else if (coresButton.nomeCor!!.contentEquals("vermelho")) {
                                setVerseColor("vermelho", i)
                                markerName = preferences!!.getString("MarkerVermelho", getString(R.string.vermelho)).toString()
                                keyName = "MarkerVermelho"
                                confirm = true
                            } else if (coresButton.nomeCor!!.contentEquals("laranja")) {
                                setVerseColor("laranja", i)
                                markerName = preferences!!.getString("MarkerLaranja", getString(R.string.laranja)).toString()
                                keyName = "MarkerLaranja"
                                confirm = true
                            } else if (coresButton.nomeCor!!.contentEquals("rosa")) {
                                setVerseColor("rosa", i)
                                markerName = preferences!!.getString("MarkerRosa", getString(R.string.rosa)).toString()
                                keyName = "MarkerRosa"
                                confirm = true
                            } else if (coresButton.nomeCor!!.contentEquals("roxo")) {
                                setVerseColor("roxo", i)
                                markerName = preferences!!.getString("MarkerRoxo", getString(R.string.roxo)).toString()
                                keyName = "MarkerRoxo"
                                confirm = true
                            } else if (coresButton.nomeCor!!.contentEquals("more")) {
                                listarv2.add(countArr, verses!![i].versiculo)
                                listatx2.add(countArr, verses!![i].texto)
                                countArr++
                                println("Ravelin Entrei More 2")
                                confirm = false
                            } else {
                                // Any other name is a custom hex color, whose display name is
                                // stored under "namemarker_<hex>".
                                setVerseColor(coresButton.nomeCor.toString(), i)
                                markerName = preferences!!.getString("namemarker_" + coresButton.nomeCor, coresButton.nomeCor).toString()
                                keyName = "namemarker_" + coresButton.nomeCor
                                confirm = true
                            }

                            // selButton is set by toggleVerseSelection on the entry matching the
                            // verse's saved color, so tapping that entry again clears the
                            // highlight, deletes its cores_ key and shows no snackbar.
                            if (coresButton.selButton) {
                                setVerseColor("transparent", i)
                                confirm = false
                            }
                        }
                    }

                    // The intent carries radifMarks and the collected verses, and the activity is started
                    // before radifMarks is reset below.
                    if (coresButton.nomeCor!!.contentEquals("more")) {
                        println("Ravelin Entrei More 3")
                        val intent = Intent(this@NewPlanoTexto, CoresNew::class.java)
                        intent.putExtra("radif", radifMarks)
                        intent.putExtra("livrod", bookCode)
                        intent.putExtra("capd", chapter)
                        intent.putExtra("versiculoArray", listarv2.toTypedArray())
                        intent.putExtra("textoArray", listatx2.toTypedArray())
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, arrayName)
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, indexZ)
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, chapterIndex)
                        startActivityForResult(intent, currentWeek)
                        println("Ravelin Entrei More 4")
                        confirm = false
                    }
                    // The flags are cleared before hideControls and refreshVerses, so those two
                    // only hide the bars and do not reload colors from preferences; the colors
                    // just written in memory stay on screen.
                    adapter!!.notifyDataSetChanged()
                    for (j in 0 until verseCount) {
                        radifMarks[j] = 0
                    }
                    hideControls()
                    refreshVerses()
                    // Asks for a backup after the color keys change.
                    backupManager!!.dataChanged()
                    // confirm is true only when the last handled verse got a named color, so the
                    // snackbar and its rename action follow that color.
                    if (confirm) {
                        val finalMarkerName = markerName
                        val finalKeyName = keyName
                        Snackbar.make(findViewById<CoordinatorLayout>(R.id.snack), java.lang.String.format(getString(R.string.snackmarkertext), markerName), Snackbar.LENGTH_LONG)
                                .setActionTextColor(Color.WHITE).setAction(getString(R.string.eanotacoes_editar), object : View.OnClickListener {
                            override fun onClick(v: View) {
                                val builder = AlertDialog.Builder(this@NewPlanoTexto)
                                builder.setTitle(getString(R.string.editmarker))
                                val viewInflated = layoutInflater.inflate(R.layout.coresnewdialog, null)
                                val input = viewInflated.findViewById<EditText>(R.id.categoryEditText)
                                builder.setView(viewInflated)
                                input.setText(finalMarkerName)

                                builder.setPositiveButton(getString(R.string.save), object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, whichButton: Int) {
                                        val value = input.text.toString()
                                        var valid = true

                                        // A blank name is refused: the dialog closes and a
                                        // snackbar repeats the error.
                                        if (value.isBlank()) {
                                            valid = false
                                            input.setError(getString(R.string.new_macador_color))
                                        }
                                        if (valid) {
                                            // A custom key is written only when its hex is still
                                            // in "coresCustom"; a built-in key is written
                                            // directly. commit() saves before the dialog closes.
                                            if (finalKeyName.startsWith("namemarker_")) {
                                                val customSet = preferences!!.getStringSet("coresCustom", HashSet())
                                                val customList = ArrayList(customSet!!)
                                                for (name in customList) {
                                                    if (finalKeyName.contentEquals("namemarker_$name")) {
                                                        prefsEditor!!.putString("namemarker_$name", value)
                                                    }
                                                }
                                            } else {
                                                prefsEditor!!.putString(finalKeyName, value)
                                            }
                                            prefsEditor!!.commit()
                                            dialog.dismiss()
                                        } else {
                                            Snackbar.make(findViewById<CoordinatorLayout>(R.id.snack), getString(R.string.new_macador_color), Snackbar.LENGTH_LONG).show()
                                            dialog.dismiss()
                                        }
                                    }
                                })

                                // Se sais da opção sem validação
                                builder.setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
                                builder.show()
                            }
                        }).show()
                    }
                } catch (e: Exception) {
                    println("Ravelin " + e.localizedMessage)
                }
            }
        })
    }

    /**
     * Closes the palette (and the apostolica notes panel), brings back the next and volume buttons
     * if they were hidden, shows the video button when there is a video, and then refreshVerses
     * clears the selection and hides the tool bar.
     */
    private fun hideControls() {
        colorLayout.setVisibility(8)
        if (versionCode.contentEquals("apostolica")) {
            notesScroll.setVisibility(8)
        }
        if (fabVolume.getVisibility() == 8) {
            fabVolume.show()
            fabVolume.setClickable(true)
        }
        if (avaButton.getVisibility() == 8) {
            avaButton.show()
            avaButton.setClickable(true)
        }
        updateVideoButton(true)
        refreshVerses()
    }

    /**
     * Width in dp for an anchored adaptive banner: the container width, or the screen width if the
     * container has not been measured yet. For example, 1080 px at density 2.75 gives 392 dp.
     */
    private fun getAdSize(): AdSize {
        val display = windowManager?.defaultDisplay
        val outMetrics = DisplayMetrics()
        display?.let { displayNonNull ->
            displayNonNull.getMetrics(outMetrics)
        }
        var widthPixels = outMetrics.widthPixels.toFloat()
        val densityValue = outMetrics.density
        val adFrameLayout = findViewById<View>(R.id.ad_view_container) as FrameLayout
        var adWidth = adFrameLayout.getWidth().toFloat()
        if (adWidth == 0f) {
            adWidth = widthPixels
        }
        val adWidthDps = (adWidth / densityValue).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidthDps)
    }

    /**
     * Runs once, from the first global layout; the size has to be set before loadAd.
     */
    private fun loadBanner() {
        findViewById<FrameLayout>(R.id.ad_view_container).setVisibility(View.VISIBLE)
        adView.setAdUnitId(getString(R.string.banner_principal))
        adView.setAdSize(getAdSize())
        Log.v("Ads AdSize", getAdSize().toString())
        val adRequest = com.google.android.gms.ads.AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    /**
     * With a video id of more than one character the argument decides show or hide; without one
     * the button is hidden whatever is passed.
     */
    private fun updateVideoButton(show: Boolean) {
        if (passageTitle.length > 1) {
            if (show) {
                fabVideo.show()
            } else {
                fabVideo.hide()
            }
        } else {
            fabVideo.hide()
        }
    }

    /**
     * Tries the YouTube app with passageTitle as the video id; if no activity handles that intent,
     * ThemeHelper.openUrl opens the short video link titled "<book name> <chapter>".
     */
    private fun openVideo() {
        val sharedIntent = YouTubeIntents.createPlayVideoIntent(this, passageTitle)
        try {
            startActivity(sharedIntent)
        } catch (ex: ActivityNotFoundException) {
            val bookName = bookNames2[ThemeHelper.bookIndex(bookCode)]
            ThemeHelper.openUrl(this, ("https://youtu.be/" + passageTitle).toString(), "$bookName $chapter")
        }
    }

    /**
     * Only the "ara" version shows this snackbar, whose action opens a store page in the browser.
     */
    private fun showAudioSnackbar() {
        if (versionCode.contentEquals("ara")) {
            try {
                val rootLayout = findViewById<View>(R.id.coordinatorLayout) as CoordinatorLayout
                val snackbar = Snackbar.make(rootLayout, R.string.audio_biblia_falada, 0)
                snackbar.setActionTextColor(-1)
                snackbar.setAction(R.string.conhecer, object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        try {
                            val intent2 = Intent(Intent.ACTION_VIEW)
                            intent2.data = Uri.parse("https://audio-store.example")
                            startActivity(intent2)
                        } catch (ex: Exception) {
                        }
                    }
                })
                snackbar.show()
            } catch (ex: Exception) {
            }
        }
    }

    /**
     * Sets up the open player once playback runs: title, minimize and close, seek bar, play and
     * pause, previous and next verse, and speed. ntms is the MP3's album tag; split on commas it
     * becomes tabNames, and a null tag gives just "naotem". It then starts the syncAudioProgress
     * loop.
     */
    private fun showCustomAudio(ntms: String?) {
        try {
            // The title ends with chapterLabel when set, else the version label, after "<book
            // name> <chapter>".
            val nn = chapterLabel ?: ThemeHelper.versionLabel(versionCode)
            (findViewById<View>(R.id.tituloAudio) as TextView).text = String.format("%s %d - %s", *arrayOf(bookNames2[ThemeHelper.bookIndex(bookCode)], chapter, nn))
            Log.v("Jonas", "Entrei aqui no showCustom")
            animateAudioOpen()
            // Switches from the large player to the compact controls
            (findViewById<View>(R.id.minimizarAudio) as ImageButton).setOnClickListener {
                (findViewById<View>(R.id.bigControls) as LinearLayout).visibility = View.GONE
                (findViewById<View>(R.id.totalTime) as TextView).visibility = View.GONE
                (findViewById<View>(R.id.speedButton) as Button).visibility = View.GONE
                (findViewById<View>(R.id.actualTime) as TextView).visibility = View.GONE
                (findViewById<View>(R.id.fecharAudio) as ImageButton).visibility = View.VISIBLE
                (findViewById<View>(R.id.ButtonBackVM) as ImageButton).visibility = View.VISIBLE
                (findViewById<View>(R.id.ButtonPlayStopM) as ImageButton).visibility = View.VISIBLE
                (findViewById<View>(R.id.ButtonForwardVM) as ImageButton).visibility = View.VISIBLE
            }
            (findViewById<View>(R.id.fecharAudio) as ImageButton).setOnClickListener {
                // Stops the service playback, closes the panel and clears verse flags left by
                // highlightVerse through refreshVerses.
                playbackService.stopPlayback()
                try {
                    animateAudioClose()
                    refreshVerses()
                } catch (ex: Exception) {
                }
            }
            val seekBar = findViewById<View>(R.id.SeekBarAudio) as SeekBar
            // The seek bar works in milliseconds, the same unit as getDuration and seekTo.
            seekBar.max = playbackService.getDuration()
            (findViewById<View>(R.id.totalTime) as TextView).text = playbackService.getDurationText()
            seekBar.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View, event: MotionEvent): Boolean {
                    // Runs before the SeekBar handles the same touch, and returning false lets the
                    // SeekBar handle it afterwards.
                    onSeekBarChanged(view)
                    return false
                }
            })
            // For example "0.0,3.2,7.9," becomes three entries; dropLastWhile removes the trailing
            // empty one.
            tabNames = ntms?.split(",")?.dropLastWhile { it.isEmpty() }?.toTypedArray() ?: arrayOf("naotem")
            try {
                syncAudioProgress(tabNames)
            } catch (ex: IllegalStateException) {
            }
            (findViewById<View>(R.id.ButtonPlayStop) as ImageButton).setImageResource(R.drawable.ic_pause_black_24dp)
            (findViewById<View>(R.id.ButtonPlayStop) as ImageButton).setOnClickListener {
                togglePlayback(tabNames)
            }
            (findViewById<View>(R.id.ButtonPlayStopM) as ImageButton).setImageResource(R.drawable.ic_pause_black_24dp)
            (findViewById<View>(R.id.ButtonPlayStopM) as ImageButton).setOnClickListener {
                togglePlayback(tabNames)
            }
            (findViewById<View>(R.id.ButtonBackV) as ImageButton).setOnClickListener {
                seekAudio(tabNames)
            }
            (findViewById<View>(R.id.ButtonBackVM) as ImageButton).setOnClickListener {
                seekAudio(tabNames)
            }
            (findViewById<View>(R.id.ButtonForwardV) as ImageButton).setOnClickListener {
                seekNextVerse(tabNames)
            }
            (findViewById<View>(R.id.ButtonForwardVM) as ImageButton).setOnClickListener {
                seekNextVerse(tabNames)
            }
            (findViewById<View>(R.id.speedButton) as Button).text = formatSpeed(fontScale!!)
            // Cycles the speed 0.75 -> 0.9 -> 1.0 -> 1.25 -> 1.5 -> 0.75 and saves it
            (findViewById<View>(R.id.speedButton) as Button).setOnClickListener {
                when {
                    fontScale == 1.0f -> fontScale = 1.25f
                    fontScale == 0.75f -> fontScale = 0.9f
                    fontScale == 0.9f -> fontScale = 1.0f
                    fontScale == 1.25f -> fontScale = 1.5f
                    fontScale == 1.5f -> fontScale = 0.75f
                }
                // A speed outside the cycle matches no branch and is kept as it is; formatSpeed
                // then shows 1.00x for it.
                playbackService.setPlaybackSpeed(fontScale!!)
                prefsEditor!!.putFloat("speed_tipo", fontScale!!)
                prefsEditor!!.commit()
                (findViewById<View>(R.id.speedButton) as Button).text = formatSpeed(fontScale!!)
            }
        } catch (e: NullPointerException) {
            Log.v("score error", e.toString())
        }
    }

    /**
     * Starts downloading the chapter's audio file when the network is available,
     * otherwise shows a message.
     */
    private fun checkAndPlayAudio(book: String, capNo: String) {
        val networkavailable = isNetworkAvailable()
        if (networkavailable) {
            // With versionCode "acf", book "40N" and chapter 3, the URL ends in
            // /audio/acf/16/40N_3.mp3. The file is saved to the same path startAudioPlayback
            // checks, and DownloadAudioTask starts playback when it ends.
            baseUrl = "${ThemeHelper.baseUrl()}/audio/"
            val url: String =
                baseUrl + "${versionCode.toString()}/16/${bookCode}_${chapter}.mp3"
            Log.d("Pergunta:", url)
            DownloadAudioTask().execute(url)
        } else {
            Log.d("Pergunta", "11")
            // Offline: a dialog that only closes; nothing is retried.
            val builder = AlertDialog.Builder(context!!)
            builder.setMessage(getString(R.string.isdownload))
            builder.setCancelable(false)
            builder.setNegativeButton(getString(R.string.close)) { dialog, _ -> dialog.dismiss() }
            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * Plays the chapter's local MP3 through AudioPlaybackService after stopping any running
     * playback. The service receives the relative path, a title, book, chapter and speed with
     * action "action_play". The album tag is read as the verse timing list and passed to
     * waitForAudio, which opens the player once playback runs; a file without that tag plays
     * without the panel. A missing file shows an error dialog.
     */
    private fun startAudioPlayback() {
        try {
            if (playbackService.isPlaying) {
                playbackService.pause()
                playbackService.stopPlayback()
                refreshVerses()
            }
            // The MP3 lives under the app's external files directory, in
            // <packageName>/<version>/mp3/<book>_<chapter>.mp3.
            val root = getExternalFilesDir(null)
            val path =
                "/" + packageName + "/" + versionCode.toString() + "/mp3/" + bookCode + "_" + chapter + ".mp3"
            val fileYourDirectory = File(root, path)
            if (fileYourDirectory.exists()) {
                val intent = Intent(context, AudioPlaybackService::class.java)
                intent.putExtra(
                    "audio_url",
                    "/" + packageName + "/" + versionCode.toString() + "/mp3/" + bookCode + "_" + chapter + ".mp3"
                )
                intent.putExtra(
                    "title_url",
                    bookNames2[ThemeHelper.bookIndex(bookCode)] + " - " + chapter
                )
                intent.putExtra("01O", bookCode)
                intent.putExtra("1", chapter)
                intent.putExtra("speed", fontScale)
                intent.action = "action_play"
                startService(intent)
                val retriever = MediaMetadataRetriever()
                retriever.setDataSource(this, Uri.fromFile(fileYourDirectory))
                val contentAuthor = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
                retriever.release()
                if (contentAuthor != null) {
                    waitForAudio(contentAuthor)
                }
            } else {
                val builder = AlertDialog.Builder(context!!)
                builder.setMessage(getString(R.string.audio_error))
                builder.setCancelable(true)
                builder.setNegativeButton(getString(R.string.close)) { dialog, _ -> dialog.dismiss() }
                val dialog = builder.create()
                dialog.show()
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Called on selecting a verse: the tool bar and palette appear, with the apostolica notes
     * panel when row s has a note, and the next, volume and video buttons are hidden so they do
     * not cover the tools.
     */
    private fun showControls(s: Int) {
        findViewById<LinearLayout>(ViewIds.bottomBar).visibility = View.VISIBLE
        if (colorLayout.visibility == View.GONE) {
            colorLayout.visibility = View.VISIBLE
            if (versionCode!!.contentEquals("apostolica") && aponotes[s] != null)
                notesScroll.visibility = View.VISIBLE
        }
        if (fabVolume.visibility == View.VISIBLE) {
            fabVolume.hide()
            fabVolume.isClickable = false
        }
        if (avaButton.visibility == View.VISIBLE) {
            avaButton.hide()
            avaButton.isClickable = false
        }
        updateVideoButton(false)
    }

    /**
     * On the first page nothing else happens. Otherwise the target item's namecod picks the
     * activity: "texto", "versiculo", "video" or "imagem", any other value this class. For pages
     * [versiculo, video] at index 1, back opens this class for index 0. The list is passed on and
     * this activity finishes.
     */
    private fun goToPreviousPage() {
        chapterIndex -= 1
        if (chapterIndex < 0) {
            chapterIndex = 0
        } else {
            val intent: Intent
            if (bookmarks != null) {
                when (bookmarks!![chapterIndex]?.namecod) {
                    "texto" -> intent = Intent(this@NewPlanoTexto, DevPlanoTextoActivity::class.java)
                    "versiculo" -> intent = Intent(this@NewPlanoTexto, NewPlanoTexto::class.java)
                    "video" -> intent = Intent(this@NewPlanoTexto, VideoPlanoActivity::class.java)
                    "imagem" -> intent = Intent(this@NewPlanoTexto, ImagemPlanoActivity::class.java)
                    else -> intent = Intent(this@NewPlanoTexto, NewPlanoTexto::class.java)
                }
                intent.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, bookmarks)
            } else {
                intent = Intent(this@NewPlanoTexto, NewPlanoTexto::class.java)
            }
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_CODE, arrayName)
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_TAB_POSITION, indexZ)
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PAGE_POSITION, chapterIndex)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Shows the player with its large controls and the time and speed views, hides the compact
     * buttons, and hides the next, volume and video buttons.
     */
    private fun animateAudioOpen() {
        Log.v("Renata", "audioBIGAnimation")
        val panel = findViewById<LinearLayout>(R.id.playeraudio)
        val audioBTN = findViewById<LinearLayout>(R.id.bigControls)
        val audioTXT = findViewById<TextView>(R.id.totalTime)
        val audioIMG = findViewById<Button>(R.id.speedButton)
        val audioVER = findViewById<TextView>(R.id.actualTime)

        val prevButton = findViewById<ImageButton>(R.id.ButtonBackVM)
        val pausePlayButton = findViewById<ImageButton>(R.id.ButtonPlayStopM)
        val nextButton = findViewById<ImageButton>(R.id.ButtonForwardVM)
        panel.visibility = View.VISIBLE
        audioBTN.visibility = View.VISIBLE
        audioTXT.visibility = View.VISIBLE
        audioIMG.visibility = View.VISIBLE
        audioVER.visibility = View.VISIBLE
        prevButton.visibility = View.GONE
        pausePlayButton.visibility = View.GONE
        nextButton.visibility = View.GONE
        if (avaButton.visibility == View.VISIBLE) avaButton.hide()
        if (fabVolume.visibility == View.VISIBLE) fabVolume.hide()
        updateVideoButton(false)
    }

    /**
     * Hides the player panel and resets its inner views to the large layout, so the next open
     * starts there; the video button comes back when there is a video.
     */
    private fun animateAudioClose() {
        Log.v("Renata", "audioCLOSEAnimation")
        val panel = findViewById<LinearLayout>(R.id.playeraudio)
        Log.v("Renata", panel.visibility.toString())
        val audioBTN = findViewById<LinearLayout>(R.id.bigControls)
        val audioTXT = findViewById<TextView>(R.id.totalTime)
        val audioIMG = findViewById<Button>(R.id.speedButton)
        val audioVER = findViewById<TextView>(R.id.actualTime)
        val prevButton = findViewById<ImageButton>(R.id.ButtonBackVM)
        val pausePlayButton = findViewById<ImageButton>(R.id.ButtonPlayStopM)
        val nextButton = findViewById<ImageButton>(R.id.ButtonForwardVM)
        panel.visibility = View.GONE
        Log.v("Renata", "audioCLOSEAnimation GONE")
        Log.v("Renata", panel.visibility.toString())
        audioBTN.visibility = View.VISIBLE
        audioTXT.visibility = View.VISIBLE
        audioIMG.visibility = View.VISIBLE
        audioVER.visibility = View.VISIBLE
        prevButton.visibility = View.GONE
        pausePlayButton.visibility = View.GONE
        nextButton.visibility = View.GONE
        if (avaButton.visibility == View.VISIBLE) avaButton.show()
        if (fabVolume.visibility == View.VISIBLE) fabVolume.show()
        updateVideoButton(true)
    }

    /**
     * Marks this page done before moving on, under "<arrayName>_<indexZ>_<chapterIndex>", for
     * example "plan_2_0" for the first page of tab 2.
     */
    private fun goToNextPage() {
        Log.v("Plano: Salvar ", "${arrayName}_${indexZ}_$chapterIndex")
        prefsEditor!!.putBoolean("${arrayName}_${indexZ}_$chapterIndex", true)
        prefsEditor!!.commit()
        chapterIndex += 1
        // Past the last page: the last tab index is computed, the plan's alarm is cancelled if
        // this tab is that one, and the activity finishes. With a passed count of 7, cachedCount
        // becomes 6, and only indexZ 6 cancels.
        if (chapterIndex >= endPage) {
            if (bookmarks != null) {
                // The passed count is the number of days; the last tab index is one less.
                cachedCount = cachedCount - 1
            } else {
                // Without a list, the last tab index is the resource array's length minus one.
                val imagens = resources.obtainTypedArray(resources.getIdentifier(arrayName, "array", packageName))
                cachedCount = imagens.length() - 1
            }
            Log.v("Plano: Total ", "$cachedCount Tab:Position: $indexZ")
            if (indexZ == cachedCount) {
                arrayName?.let { cancelNotification(it, "", "", false) }
            }
            chapterIndex -= 1
            finish()
        } else {
            // Chooses the activity as goToPreviousPage does, also passes EXTRA_PAGE_TOTAL, and
            // slides the new page in from the side.
            val intent: Intent
            if (bookmarks != null) {
                when (bookmarks!![chapterIndex]?.namecod) {
                    "texto" -> intent = Intent(this@NewPlanoTexto, DevPlanoTextoActivity::class.java)
                    "versiculo" -> intent = Intent(this@NewPlanoTexto, NewPlanoTexto::class.java)
                    "video" -> intent = Intent(this@NewPlanoTexto, VideoPlanoActivity::class.java)
                    "imagem" -> intent = Intent(this@NewPlanoTexto, ImagemPlanoActivity::class.java)
                    else -> intent = Intent(this@NewPlanoTexto, NewPlanoTexto::class.java)
                }
                intent.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, bookmarks)
            } else {
                intent = Intent(this@NewPlanoTexto, NewPlanoTexto::class.java)
            }
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_CODE, arrayName)
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_TAB_POSITION, indexZ)
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PAGE_POSITION, chapterIndex)
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PAGE_TOTAL, cachedCount)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(
                intent,
                ActivityOptions.makeCustomAnimation(context, R.anim.anim_slide_in_left, R.anim.anim_slide_out_left).toBundle()
            )
            finish()
        }
    }

    /**
     * Opens the notes editor for the selected verses. The range label runs from the first selected
     * to the last: rows 4, 5 and 6 give "5-7". The text and verseKey come from the last selected
     * verse, and its saved note is read from "anotacoes_<bookIndex>_<chapter>_<verseKey>". The
     * selection must be read before hideControls clears it; a RESULT_OK reloads the chapter.
     */
    private fun openNotes() {
        var noti = ""
        var vs = ""
        var firstVerse = ""
        var int = 0
        verseKey = ""
        for (i in 0 until verseCount) {
            if (radifMarks[i] == 1) {
                if (int == 0) {
                    int = 1
                    vs += (i + 1).toString()
                    firstVerse = vs
                } else {
                    vs = firstVerse + "-" + (i + 1)
                }
                val stringnoti = verses!![i].noti
                val fromhtml = Html.fromHtml(stringnoti)
                noti = fromhtml.trim().toString()
                val delimiter = " "
                val stringSplit =
                    noti.split(delimiter.toRegex()).dropLastWhile { it.isEmpty() }
                val stringSplitImplode = stringSplit.toTypedArray()
                // verseKey is the first space-separated word of the verse's plain text, the label
                // the text begins with.
                verseKey = stringSplitImplode[0]
                try {
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, bookCode + "_" + chapter + "_" + verseKey)
                    bundle.putString("versionsid", versionCode)
                    analytics!!.logEvent("notes", bundle)
                } catch (e: Exception) {
                }
            }
        }
        val annotation = preferences!!.getString("anotacoes_" + ThemeHelper.bookIndex(bookCode) + "_" + chapter + "_" + verseKey, "")
        Log.v("Renata", verseKey)
        hideControls()
        refreshVerses()
        val intent = Intent(this@NewPlanoTexto, AnotacoesNew::class.java)
        intent.putExtra("livrod", bookCode)
        intent.putExtra("capd", chapter)
        intent.putExtra("verd", verseKey)
        intent.putExtra("shareText", noti)
        intent.putExtra("shareText1", vs)
        intent.putExtra("shareText3", annotation)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_CODE, arrayName)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_TAB_POSITION, indexZ)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PAGE_POSITION, chapterIndex)
        startActivityForResult(intent, REQUEST_CODE)

    }

    private fun startAudio(removeAudioOption: Boolean) {
        // When the player is already playing, this only toggles the player bar and returns. If
        // playbackService is not yet initialized, the access throws, the exception is swallowed, and a
        // new playback or download starts.
        if (removeAudioOption) {
            try {
                if (playbackService.isPlaying) {
                    val audioController = findViewById<LinearLayout>(R.id.playeraudio).visibility
                    if (audioController == View.VISIBLE) {
                        animateAudioClose()
                    } else {
                        Log.v("Marcel", "Entrei aqui no true")
                        animateAudioOpen()
                    }
                    return
                }
            } catch (ex: Exception) {
            }
        }
        try {

            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "" + bookCode + "_" + chapter)
            params.putString("versionsid", versionCode)
            analytics!!.logEvent("audioverse", params)

        } catch (ex: Exception) {

        }
        var YYouVersionNoti = ""
        // With the toggle argument, the text of each row is joined into YYouVersionNoti and handed
        // to checkAndPlayAudio.
        if (removeAudioOption) {
            try {
                var minibook = 0
                while (minibook < verseCount) {
                    YYouVersionNoti += " " + verses!![minibook].noti
                    minibook++
                }
            } catch (ex: Exception) {

            }
        }
        // Below API 23 the permission check is skipped. Without the permission the request is made
        // and nothing plays yet; a grant calls startAudio(true) again.
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= 23) {
            requestStoragePermission()
        } else {
            // Storage permission is already available.
            Log.i(logTag, "STORAGE permission has already been granted. Displaying Storage preview.")
            Log.i(logTag, "" + versionCode + " " + bookCode + " " + nivPurchased)

            //CHECAR NIV COMPRADO
            // Read here, so a purchase made on the buy panel since the screen opened counts.
            nivPurchased = preferences?.getBoolean("compra_niv", false)
            // NIV audio needs the purchase except for books "01O" and "40N". For example, "19O"
            // without "compra_niv" shows the buy dialog, whose positive button opens
            // NivBuyFragment over container, and the method returns.
            if (versionCode!!.contentEquals("niv")) {
                if (!bookCode!!.contentEquals("01O")) {
                    if (!bookCode!!.contentEquals("40N") && nivPurchased == false) {
                        val dialog = AlertDialog.Builder(this)
                        dialog.setMessage(getString(R.string.nivbuydialogtext))
                        dialog.setTitle(getString(R.string.nivbuydialogtitle))
                        dialog.setCancelable(true)
                        dialog.setPositiveButton(getString(R.string.nivbuydialogviewprice),
                                DialogInterface.OnClickListener { dialog, which ->
                                    val fragtrans = supportFragmentManager.beginTransaction()
                                    fragtrans.setCustomAnimations(R.anim.bottom_up,R.anim.bottom_down)
                                    val nivBuyFragment: NivBuyFragment = NivBuyFragment()
                                    fragtrans.replace(container!!.id, nivBuyFragment )
                                    fragtrans.addToBackStack(null)
                                    fragtrans.commit()
                                })

                        dialog.setNegativeButton(getString(R.string.cancel),
                                DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })

                        dialog.show()
                        hideControls()
                        refreshVerses()
                        return
                    }
                }
            }
            Log.i(logTag, "Audio comprado")
            // With versionCode "acf", bookCode "40N" and chapter 3, this resolves to <external
            // files>/<packageName>/acf/mp3/40N_3.mp3.
            val file = File(getExternalFilesDir(null),
                    "/" + packageName + "/" + versionCode + "/mp3/" + bookCode + "_" + chapter + ".mp3")
            // A local file plays at once; otherwise it is downloaded first.
            if (file.exists() == true) {
                showAudioSnackbar()

                startAudioPlayback()
            } else {
                checkAndPlayAudio(versionCode, YYouVersionNoti)
            }
        }

        // Each path that reaches here clears the selection and hides the tools.
        hideControls()
        refreshVerses()
    }

    private fun saveBookmark() {
        // This records which keys this call wrote, so undo removes exactly those. verseCount must
        // not exceed radifMarks.size.
        val booktoback = IntArray(radifMarks.size)
        var minibook = 0
        while (minibook < verseCount) {
            booktoback[minibook] = 0
            if (radifMarks[minibook] == 1) {

                // Each selected verse is saved under "bookmark_<bookIndex>_<chapter>_<label>" with
                // "<book name> <chapter>: <plain text>" as value. The label is the first word of
                // the plain text up to the first "-": a text starting "16-17 ..." gives 16.
                val lformat = Html.fromHtml(verses!![minibook].noti).toString()
                // The bookmark key uses the verse label at the start of the text
                val words = lformat.trim().split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val bookmarkLabel = words[0].trim().split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val minidurr = bookNames2[ThemeHelper.bookIndex(bookCode)] + " " + chapter + ": " + lformat

                prefsEditor!!.putString("bookmark_" + ThemeHelper.bookIndex(bookCode) + "_" + chapter + "_" + bookmarkLabel[0], minidurr)
                prefsEditor!!.commit()
                backupManager!!.dataChanged()
                booktoback[minibook] = 1


                try { // Log the bookmarked verse
                    val params = Bundle()
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, "" + bookCode + "_" + chapter + "_" + bookmarkLabel[0])
                    params.putString("versionsid", versionCode)
                    analytics!!.logEvent("bookmark", params)
                } catch (ex: Exception) {
                }
            }
            minibook++
        }

        val longSnackbar = Snackbar.make(findViewById<CoordinatorLayout>(R.id.coordinator), getString(R.string.bookmarkm), Snackbar.LENGTH_LONG)
        longSnackbar.setActionTextColor(-1)
        // add a click action
        longSnackbar.setAction(getString(R.string.undo),object : View.OnClickListener{override fun onClick(view: View){
            //////////UNDO

                for (minibook in 0 until verseCount) {
                    // Undo removes only the rows flagged in booktoback, using the same label rule,
                    // and clears each flag so a second tap removes nothing more.
                    if (booktoback[minibook] == 1) {
                        val lformat = Html.fromHtml(verses!![minibook].noti).toString()
                        val words = lformat.trim().split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val bookmarkLabel = words[0].trim().split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        prefsEditor!!
                                .remove("bookmark_" + ThemeHelper.bookIndex(bookCode) + "_" + chapter + "_" + bookmarkLabel[0])
                        prefsEditor!!.commit()
                        backupManager!!.dataChanged()
                        booktoback[minibook] = 0
                    }
                }
            }})
        // hideControls runs right after showing, so the selection is gone, while booktoback keeps
        // what undo needs.
        longSnackbar.show()
        hideControls()
        refreshVerses()
    }

    /**
     * Returns each selected row to its unselected look: NIV note markers back, its saved color
     * read again from "cores_<bookIndex>_<chapter>_<row+1>", and the audio bar set by the plan
     * range. It then hides the tool bar and palette and, while the player is closed, brings back
     * the navigation buttons.
     */
    private fun refreshVerses() {
        try {
            for (minibook in 0 until verseCount) {
                // radifMarks marks selected verses. Each one is reset to 0 below, so one refresh clears
                // the selection.
                if (radifMarks[minibook] == 1) {
                    if (versionCode!!.contentEquals("niv")) {
                        // For NIV, stored text is copied back only where noteCounts is positive.
                        if (noteCounts[minibook]!! > 0) {
                            verses!![minibook].noti = notiTexts[minibook]
                            verses!![minibook].notiHTML = HtmlCompat.fromHtml(notiTexts[minibook].toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
                        }
                    }
                    coresText = preferences!!.getString("cores_" + ThemeHelper.bookIndex(bookCode) + "_" + chapter + "_" + (minibook + 1), "")
                    verses!![minibook].cores = coresText
                    verses!![minibook].getBookmarkBack = ThemeHelper.markerBackground(verses!![minibook].cores,context)
                    verses!![minibook].getTextColor = ThemeHelper.markerTextColor(verses!![minibook].cores,context,backColor)

                    // Only verses inside the audio range show the audio bar
                    if (audioStart - 1 <= minibook && verseStart > minibook) {
                        // For example, with audioStart 1 and verseStart 5, rows 0 to 4 take this
                        // branch and later rows get 4.
                        verses!![minibook].audiobar = 0
                    } else {
                        verses!![minibook].audiobar = 4
                    }
                    radifMarks[minibook] = 0
                }
            }
            // Any exception above skips this notify and leaves later verses still marked in radifMarks.
            adapter!!.notifyDataSetChanged()
        } catch (ex: Exception) {
        }
        try { //COLOR BAR INVISIBLE
            findViewById<LinearLayout>(ViewIds.bottomBar).visibility = View.GONE
            if (colorLayout.visibility == View.VISIBLE) {
                colorLayout.visibility = View.GONE
                if (versionCode!!.contentEquals("apostolica")) {
                    notesScroll.visibility = View.GONE
                }
            }
            if (colorLayout.visibility == View.GONE) {
                // With the player open the buttons stay hidden, as animateAudioOpen left them.
                if (findViewById<LinearLayout>(R.id.playeraudio).visibility == View.GONE) {
                    if (fabVolume.visibility == View.GONE) {
                        fabVolume.show()
                        fabVolume.isClickable = true
                    }
                    if (avaButton.visibility == View.GONE) {
                        avaButton.show()
                        avaButton.isClickable = true
                    }
                    updateVideoButton(true)
                }
            }
            // Chapter index 0 keeps fabVolume hidden even though it was just shown above.
            if (chapterIndex == 0) {
                fabVolume.hide()
            }
            // Rebuilds the action bar menu.
            invalidateOptionsMenu()
        } catch (ex: Exception) {
        }
    }

    /**
     * Copies the selected verses as "<book name> <chapter>: <text>" plus a link ending in the
     * first selected verse number, which stays "1" when nothing is selected.
     */
    private fun copyVerses() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        var details = ""
        var text = "1"
        var first = true
        for (i in 0 until verseCount) {
            if (radifMarks[i] == 1) {
                details += " ${Html.fromHtml(verses!![i].noti).toString().trim()}"
                if (first) {
                    text = "" + (i + 1)
                    first = false
                }
                if (versionCode!!.contentEquals("niv") && noteCounts[i]!! > 0) {
                    // For NIV verses with notes, the text inside braces, then the empty braces,
                    // then one double space are removed, over everything gathered so far: "word {
                    // note } more" becomes "word {} more", then "word  more", then "word more".
                    details = details.replace("(?<=\\{).*?(?=\\})".toRegex(), "")
                    details = details.replace("\\{\\}".toRegex(), "")
                    details = details.replace("  ", " ")
                }
                try {
                    val params = Bundle()
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, bookCode + "_" + chapter + "_" + (i + 1))
                    params.putString("versionsid", versionCode)
                    analytics!!.logEvent("copyverse", params)
                } catch (e: Exception) {
                }
            }
        }
        var appName = getString(R.string.app_name)
        if (versionCode!!.contentEquals("kja")) appName = "Bíblia KJA Offline"
        if (versionCode!!.contentEquals("apostolica")) appName = getString(R.string.apo_biblia_menu)
        // The note marker is stripped before the link is added.
        details = bookNames2[ThemeHelper.bookIndex(bookCode)] + " " + chapter + ":" + details.replace("💬", "").trim() + "\n https://verses.example/app/" + versionCode + "/" + bookCode + "/" + chapter + "/" + text
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.versiculo), details))
        Snackbar.make(findViewById<CoordinatorLayout>(R.id.rootViewb), getString(R.string.copiarm), 0).show()
        hideControls()
        refreshVerses()
    }

    /**
     * Copies the notes panel text with the book, chapter and the apostolica app name; the note
     * marker is stripped.
     */
    private fun copyNotes() {
        val noteText = notesText.text.toString()
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val appName = getString(R.string.apo_biblia_menu)
        val details = "Explicação da passagem " + bookNames2[ThemeHelper.bookIndex(bookCode)] + " " + chapter + ":" + noteText.replace("💬", "") + " - " + appName
        clipboard.setPrimaryClip(ClipData.newPlainText(appName, details))
        Snackbar.make(findViewById<CoordinatorLayout>(R.id.rootViewb), getString(R.string.copiarm), 0).show()
        hideControls()
        refreshVerses()
    }

    /**
     * Gathers the selected verses like copyVerses and joins their numbers with ";": rows 2 and 4
     * give "3;5". That list goes into shareVerse's bookName parameter and versionText into
     * shareMessage. The calls here pass no argument, so shareOnly is false and the dialog opens.
     */
    private fun shareSelection(shareOnly: Boolean = false) {
        selectedVerseIndex = 0
        var details = ""
        var text = ""
        var anchorSet = false
        for (i in 0 until verseCount) {
            if (radifMarks[i] == 1) {
                details += " ${Html.fromHtml(verses!![i].noti).toString().trim()}"
                text = if (text.contentEquals("")) "" + (i + 1) else "$text;${(i + 1)}"
                if (versionCode!!.contentEquals("niv") && noteCounts[i]!! > 0) {
                    details = details.replace("(?<=\\{).*?(?=\\})".toRegex(), "")
                    details = details.replace("\\{\\}".toRegex(), "")
                    details = details.replace("  ", " ")
                }
                if (!anchorSet) {
                    selectedVerseIndex = i
                    anchorSet = true
                }
            }
        }
        var appName = getString(R.string.app_name)
        if (versionCode!!.contentEquals("kja")) appName = "Bíblia KJA Offline"
        if (versionCode!!.contentEquals("apostolica")) appName = getString(R.string.apo_biblia_menu)
        val versionText = bookNames2[ThemeHelper.bookIndex(bookCode)] + " " + chapter + ":" + details.replace("💬", "")
        val shareText = bookNames2[ThemeHelper.bookIndex(bookCode)] + " " + chapter + ":" + details.replace("💬", "") + " - " + appName
        // hideControls clears radifMarks, so the share text is built before it.
        hideControls()
        invalidateOptionsMenu()
        shareVerse(shareText, bookCode, chapter, selectedVerseIndex!!, text, versionText, shareOnly)
    }

    // Timings are in seconds; the first entry past the playback position marks the verse being read.
    private fun highlightVerse(timings: Array<String>, currentPosition: Int) {
        val target = currentPosition * 0.001
        try {
            // With timings ["4.5","9.8","15.2"] at 6000 ms, 6.0 is first below 9.8, so row 1 is
            // flagged and gets audiobar 0 while the other rows get 4; if it is not well in view,
            // it is scrolled to the top.
            for (i in timings.indices) {
                if (target < timings[i].toDouble()) {
                    if (i < timings.size) {
                        radifMarks[i] = 1
                        // Rows whose visibilidade equals View.GONE are flagged but not highlighted
                        // or scrolled to.
                        if (verses!![i].visibilidade != View.GONE) {
                            for (j in 0 until verseCount) {
                                if (j == i) {
                                    verses!![j].audiobar = 0
                                } else {
                                    verses!![j].audiobar = 4
                                }
                            }
                            adapter!!.notifyDataSetChanged()
                            if (!isVerseVisible(i)) {
                                val smoothScroller = object : LinearSmoothScroller(this@NewPlanoTexto) {
                                    override fun getVerticalSnapPreference(): Int = -1
                                }
                                smoothScroller.targetPosition = i
                                val layoutManager = findViewById<RecyclerView>(R.id.recyclerView).layoutManager
                                layoutManager!!.startSmoothScroll(smoothScroller)
                            }
                        }
                    }
                    // Stops at the first match; a position past the last entry changes nothing.
                    return
                }
            }
        } catch (e: Exception) {
        }
    }

    // Jumps back to the start of the previous verse.
    private fun seekAudio(timings: Array<String>) {
        val target = playbackService.getCurrentPosition() * 0.001
        var seekTime = 0.0
        try {
            var found = false
            // With ["4.5","9.8","15.2"]: at 11.0 s, i is 2 and the seek goes to 4.5 s; at 6.0 s, i
            // is 1 and it goes to 0; at 2.0 s, i is 0 and nothing happens. A non-numeric entry
            // throws and the seek is skipped.
            for (i in timings.indices) {
                if (target < timings[i].toDouble()) {
                    if (i >= 1) {
                        seekTime = if (i == 1) 0.0 else timings[i - 2].toDouble()
                        found = true
                    }
                    break
                }
            }
            if (found) {
                playbackService.seekTo((seekTime * 1000).toInt())
            }
        } catch (e: Exception) {
        }
    }

    // Jumps to the start of the next verse; entries marked "naotem" have no timing.
    private fun seekNextVerse(timings: Array<String>) {
        val target = playbackService.getCurrentPosition() * 0.001
        var seekTime = 0.0
        try {
            var found = false
            // With ["4.5","9.8","15.2"]: at 6.0 s it seeks to 9.8 s; at 11.0 s the match is the
            // last entry, so nothing happens.
            for (i in timings.indices) {
                if (!timings[i].contentEquals("naotem") && target < timings[i].toDouble()) {
                    if (i < timings.size - 1) {
                        seekTime = timings[i].toDouble()
                        found = true
                        break
                    }
                    break
                }
            }
            if (found) {
                playbackService.seekTo((seekTime * 1000).toInt())
            }
        } catch (e: Exception) {
        }
    }

    /**
     * A row among the last five visible ones counts as not visible, so the scroll starts before
     * the highlight reaches the bottom: with rows 0 to 12 on screen, only 0 to 7 count. Any
     * failure answers false, which leads to a scroll.
     */
    private fun isVerseVisible(positionInAdapter: Int): Boolean {
        return try {
            val layoutManager = findViewById<RecyclerView>(R.id.recyclerView).layoutManager as GridLayoutManager
            val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
            val lastVisiblePosition = layoutManager.findLastVisibleItemPosition() - 5
            firstVisiblePosition <= positionInAdapter && lastVisiblePosition >= positionInAdapter
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Saves or clears a row's highlight under "cores_<bookIndex>_<chapter>_<versiculo>" and
     * updates its background and text colors in memory; the caller notifies the adapter.
     * "transparent" deletes the key; any other name is stored and logged.
     */
    private fun setVerseColor(colorName: String, verseIndex: Int) {
        var resolvedColor = colorName
        if (resolvedColor.contentEquals("transparent")) {
            verses!![verseIndex].cores = "transparent"
            verses!![verseIndex].getBookmarkBack = ThemeHelper.markerBackground(verses!![verseIndex].cores, context)
            verses!![verseIndex].getTextColor = ThemeHelper.markerTextColor(verses!![verseIndex].cores, context, boxedL)
            prefsEditor!!.remove("cores_" + ThemeHelper.bookIndex(bookCode) + "_" + chapter + "_" + verses!![verseIndex].versiculo)
            prefsEditor!!.commit()
        } else {
            verses!![verseIndex].cores = resolvedColor
            verses!![verseIndex].getBookmarkBack = ThemeHelper.markerBackground(verses!![verseIndex].cores, context)
            verses!![verseIndex].getTextColor = ThemeHelper.markerTextColor(verses!![verseIndex].cores, context, boxedL)
            prefsEditor!!.putString("cores_" + ThemeHelper.bookIndex(bookCode) + "_" + chapter + "_" + verses!![verseIndex].versiculo, resolvedColor)
            prefsEditor!!.commit()
            try {
                val params = Bundle()
                params.putString("color", resolvedColor)
                params.putString(FirebaseAnalytics.Param.ITEM_ID, bookCode + "_" + chapter + "_" + verses!![verseIndex].versiculo)
                params.putString("versionsid", versionCode)
                analytics!!.logEvent("highlightverse", params)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Flips between play and pause; resuming restarts the progress loop, since syncAudioProgress
     * stops posting once playback is paused.
     */
    private fun togglePlayback(timings: Array<String>) {
        playbackService.getCurrentPosition()
        if (!playbackService.isPlaying()) {
            findViewById<ImageButton>(R.id.exo_play).setImageResource(R.drawable.ic_pause_black_24dp)
            findViewById<ImageButton>(R.id.play).setImageResource(R.drawable.ic_pause_black_24dp)
            try {
                playbackService.play()
                syncAudioProgress(timings)
            } catch (e: IllegalStateException) {
                playbackService.pause()
            }
        } else {
            findViewById<ImageButton>(R.id.exo_play).setImageResource(R.drawable.ic_play_arrow_black_24dp)
            findViewById<ImageButton>(R.id.play).setImageResource(R.drawable.ic_play_arrow_black_24dp)
            playbackService.pause()
        }
    }

    /**
     * When the system says a rationale should be shown, a snackbar explains first and its button
     * makes the request; otherwise the request is made at once. The answer arrives in
     * onRequestPermissionsResult.
     */
    private fun requestStoragePermission() {
        Log.i(
            logTag,
            "STORAGE permission has NOT been granted. Requesting permission."
        )
        try {
            val shouldProvideRationale: Boolean
            shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            if (shouldProvideRationale) {
                Log.i(
                    logTag,
                    "Displaying Storage permission rationale to provide additional context."
                )
                val snackbar = Snackbar.make(findViewById<CoordinatorLayout>(R.id.coordinatorLayout), R.string.permission_storage_rationale, -2)
                snackbar.setActionTextColor(-1)
                snackbar.setAction(R.string.changelog_ok_button,
                    object : View.OnClickListener {


                        override fun onClick(view: View) {
                            try {
                                if (Build.VERSION.SDK_INT >= 23) {
                                    requestPermissions(
                                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                                        storagePermissionRequestCode
                                    )
                                }
                            } catch (e: Exception) {
                            }
                        }
                    })
                snackbar.show()
            } else {
                // Storage permission has not been granted yet. Request it directly.
                if (Build.VERSION.SDK_INT >= 23) {
                    requestPermissions(
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        storagePermissionRequestCode
                    )
                }
            }
        } catch (e: Exception) {
        }
    }


    /**
     * Cancels the alarm set for the plan. The PendingIntent is rebuilt with the same receiver
     * class and request code, the plan code's hashCode, so AlarmManager matches it; extras do not
     * take part in that match.
     */
    protected fun cancelNotification(cod_Plano: String, titPlano: String?, imgUri: String?, vezes: Boolean) {

        Calendar.getInstance()
        val notId = cod_Plano.hashCode()

        val notification = Intent(getApplicationContext(), Notification_Plano_Receiver::class.java)
        notification.putExtra("notId", notId)
        notification.putExtra("titPlano", titPlano)
        notification.putExtra("imgPlano", imgUri)
        val pendingInt = PendingIntent.getBroadcast(
            getApplicationContext(),
            notId, notification,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingInt)
    }

    /**
     * Seeks only while playing; the seek bar progress is in milliseconds.
     */
    private fun onSeekBarChanged(view: View?) {
        if (playbackService.isPlaying()) {
            val sb = view as SeekBar
            playbackService.seekTo(sb.progress)
        }
    }

    /**
     * Caches the theme accent, given to each verse row as corAccent; it has to run after setTheme
     * to see the chosen theme.
     */
    fun updateAccentColor() {
        accentColor = ThemeHelper.attrColor(context!!, com.google.ads.mediation.inmobi.R.attr.colorAccent)
    }

    // Toggles the selection of the verse at the given position and refreshes notes and colors.
    private fun toggleVerseSelection(position: Int) {
        Log.d("Pergunta", "Cheguei no inicio 0")
        try {
            Log.d("Pergunta", "Cheguei no inicio")
            invalidateOptionsMenu()
            // Positions past the verse rows, the footer rows, change nothing but still refresh the
            // list.
            if (position < verseCount) {
                // Deselecting restores the NIV text with markers and the saved color from
                // preferences.
                if (radifMarks[position] == 1) {
                    if (versionCode.contentEquals("niv")) {
                        if (noteCounts[position]!! > 0) {
                            verses!![position].noti = notiTexts[position]
                            verses!![position].notiHTML = HtmlCompat.fromHtml(notiTexts[position].toString(), 0)
                        }
                    }
                    coresText = preferences!!.getString(
                        "cores_" + ThemeHelper.bookIndex(bookCode) + "_" + chapter + "_" + (position + 1), ""
                    )
                    verses!![position].cores = coresText
                    verses!![position].getBookmarkBack = ThemeHelper.markerBackground(coresText, context)
                    verses!![position].getTextColor = ThemeHelper.markerTextColor(coresText, context, boxedL)
                    radifMarks[position] = 0
                } else {
                    // Selecting shows NIV notes inline, fills the apostolica panel (or the buy
                    // text for a locked book) and opens the tools.
                    radifMarks[position] = 1
                    if (versionCode.contentEquals("niv")) {
                        if (noteCounts[position]!! > 0) {
                            verses!![position].noti = noteTexts[position]
                            verses!![position].notiHTML = HtmlCompat.fromHtml(noteTexts[position].toString(), 0)
                        }
                    }
                    if (versionCode.contentEquals("apostolica")) {
                        if (ThemeHelper.isBookUnlocked(bookCode, apoEnabled)) {
                            notesText.text = aponotes[position]
                        } else {
                            notesText.text = getString(R.string.apobuydialogtext) + "\n"
                        }
                        notesScroll.scrollTo(0, 0)
                        if (aponotes[position] == null) {
                            notesScroll.visibility = View.INVISIBLE
                        }
                    }
                    showControls(position)
                    coresText = preferences!!.getString(
                        "cores_" + ThemeHelper.bookIndex(bookCode) + "_" + chapter + "_" + (position + 1), ""
                    )
                    // Mark the color button that matches the verse's saved color
                    for (i in 0 until coresArray.size) {
                        val button = coresArray[i]
                        if (button != null) {
                            // An entry is marked when its color equals what markerBackground
                            // returns for the saved name; with nothing saved, no built-in entry is
                            // expected to match.
                            button.selButton = coresArray[i]?.intCor == ThemeHelper.markerBackground(coresText, this)
                        }
                    }
                    findViewById<RecyclerView>(R.id.recyclerViewCores).adapter?.notifyDataSetChanged()
                    // "cinza" is the selection color; the saved color comes back on deselect or
                    // refresh.
                    verses!![position].cores = "cinza"
                    verses!![position].getBookmarkBack = ThemeHelper.markerBackground(verses!![position].cores, context)
                    verses!![position].getTextColor = ThemeHelper.markerTextColor(verses!![position].cores, context, boxedL)
                }
            }
            adapter!!.notifyDataSetChanged()
            var anySelected = false
            for (i in 0 until verseCount) {
                if (radifMarks[i] == 1) {
                    anySelected = true
                }
            }
            // When the last selected verse is tapped off, hideControls closes the tools.
            if (!anySelected) {
                hideControls()
            }
            Log.d("Pergunta", "Cheguei no final")
        } catch (e: Exception) {
            Log.d("Pergunta", "Error pos = " + e.localizedMessage)
        }
    }


    /**
     * Builds aponotes from <filesDir>/unzipFolder/files/notas/<bookCode>.json, an array of objects
     * with cap, veri, verf and texto, keeping those of the current chapter. It needs verseCursor,
     * so it runs inside doInBackground after the query; if the file cannot be read, every slot
     * stays null.
     */
    private fun loadAponotes() {
        var textoapo: String? = null
        val vet = ArrayList<Int>()
        val vef = ArrayList<Int>()
        val tex = ArrayList<String>()

        try {
            val verseapostolica = filesDir.toString() + "/unzipFolder/files/notas"
            val inputStream = FileInputStream(File("$verseapostolica/$bookCode.json"))
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            textoapo = String(buffer, Charsets.UTF_8)
            val jsonObj = JSONArray(textoapo)
            for (i in 0 until jsonObj.length()) {
                if (jsonObj.getJSONObject(i).getString("cap").toInt() == this.chapter) {

                    vet.add(jsonObj.getJSONObject(i).getString("veri").toInt())
                    vef.add(jsonObj.getJSONObject(i).getString("verf").toInt())
                    tex.add(jsonObj.getJSONObject(i).getString("texto"))
                }
            }



        } catch (ex: Exception) {


            Log.v("Pergunta Apo:", ex.localizedMessage)



        }
        aponotes = arrayOfNulls(verseCursor!!.count)

        for (j in 0 until verseCursor!!.count) {

            if (textoapo != null) {
                // Notes are taken in file order and each later one is put in front. With (3,3,"A")
                // then (2,4,"B"), verse 3 reads "2-4 : B" above "3 : A", and verses 2 and 4 read
                // only "2-4 : B".
                for (n in 0 until vet.size) {
                    if (vef[n] == vet[n]) {

                        if ((j + 1) == vet[n]) {
                            if (aponotes[j] == null)

                                aponotes[j] =
                                    "" + vet[n].toString() + " : " + tex[n]

                            else
                                aponotes[j] =
                                    "" + vet[n].toString() + " : " + tex[n] + "\n" + aponotes[j]
                        }

                    } else {

                        // A note that spans several verses is attached to each verse in its range
                        for (k in vet[n]..vef[n]) {
                            if ((j + 1) == k) {
                                if (aponotes[j] == null)

                                    aponotes[j] =
                                        "" + vet[n].toString() + "-" + vef[n].toString() + " : " + tex[n]
                                else
                                    aponotes[j] =
                                        "" + vet[n].toString() + "-" + vef[n].toString() + " : " + tex[n] + "\n" + aponotes[j]


                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Shares a verse either as an image when isImageShare is set, or through a four-option dialog:
     * Facebook, WhatsApp, image, or the system chooser. verseNum is a 0-based row; the links and
     * extras use it plus one.
     */
    fun shareVerse(
        verseText: String,
        bookCode: String?,
        chapterNum: Int,
        verseNum: Int,
        bookName: String,
        shareMessage: String,
        isImageShare: Boolean
    ) {
        val chapterStr = chapterNum.toString()
        val verseStr = (verseNum + 1).toString()
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"

        val pm = packageManager
        val resolveInfo = pm.queryIntentActivities(sendIntent, 0)
        Collections.reverse(resolveInfo)

        val shareOptionNames = arrayOf(
            "Facebook",
            "WhatsApp",
            getString(R.string.shareimagetext),
            getString(R.string.shareimageapps)
        )

        val shareOptionIcons = arrayOf(
            R.drawable.facebook48,
            R.drawable.whatsapp48,
            R.drawable.photos,
            R.drawable.more
        )

        val shareOptionsAdapter = ShareOptionsAdapter(this, shareOptionNames, shareOptionIcons)

        // The image path opens ShareImageActivity directly; the bundle built here is not sent to
        // analytics.
        if (isImageShare) {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "${bookCode}_${chapterStr}_$verseStr")
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "versiculomain")
            bundle.putString("versionsid", versionCode)
            bundle.putString("method", "Image")

            val shareImageIntent = Intent(this, ShareImageActivity::class.java).apply {
                putExtra("livrod", bookCode)
                putExtra("capd", chapterStr)
                putExtra("verd", verseStr)
                putExtra("sver", bookName)
            }
            startActivity(shareImageIntent)
        } else {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.share))

            builder.setAdapter(shareOptionsAdapter) { _, which ->
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "${bookCode}_${chapterStr}_$verseStr")
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "versiculomain")
                bundle.putString("versionsid", versionCode)

                if (which == 0) {
                    Log.i("Facebook", "Entrei no log do Facebook")
                    bundle.putString("method", "Facebook")

                    // Facebook goes through ShareTask only when the share dialog can show link
                    // content; otherwise that option does nothing but log.
                    if (com.facebook.share.widget.ShareDialog.canShow(com.facebook.share.model.ShareLinkContent::class.java)) {
                        Log.i("Facebook", "Entrei no log do Facebook 2")
                        ShareTask().execute(verseText)
                    }
                }

                if (which == 1) {
                    bundle.putString("method", "WhatsApp")

                    val shareIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(
                            Intent.EXTRA_TEXT,
                            "$shareMessage\n https://sharelinks.example/app/$versionCode/$bookCode/$chapterStr/$verseStr"
                        )
                        type = "text/plain"
                        // setPackage limits the intent to WhatsApp; without it installed,
                        // startActivity throws and the catch ignores it.
                        setPackage("com.whatsapp")
                    }

                    try {
                        startActivity(shareIntent)
                    } catch (e: Exception) {
                        // WhatsApp not installed
                    }
                }

                if (which == 2) {
                    bundle.putString("method", "Image")

                    val shareImageIntent = Intent(this, ShareImageActivity::class.java).apply {
                        putExtra("livrod", bookCode)
                        putExtra("capd", chapterStr)
                        putExtra("verd", verseStr)
                        putExtra("sver", bookName)
                    }
                    startActivity(shareImageIntent)
                }

                if (which == 3) {
                    bundle.putString("method", "Other")

                    val otherIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, verseText)
                    }

                    try {
                        startActivity(Intent.createChooser(otherIntent, getString(R.string.share)))
                    } catch (e: Exception) {
                        // No app available to share
                    }
                }

                // Runs for every option after its branch has set "method". The !! throws if
                // analytics is null.
                analytics!!.logEvent("share", bundle)
                refreshVerses()
            }

            val shareDialog = builder.show()
            // A cancel is followed by a dismiss, so refreshVerses can run more than once for one
            // dialog.
            shareDialog.setOnCancelListener {
                refreshVerses()
            }
            shareDialog.setOnDismissListener {
                refreshVerses()
            }
        }
    }

    /**
     * Shares the notes panel text, prefixed with book and chapter, through the system chooser; the
     * note marker is stripped.
     */
    fun sharePassage() {
        val textBeforeEmoji = notesText.text.toString()
        val appName = getString(R.string.apo_biblia_menu)
        val currentChapter = chapter
        val bookIndex = ThemeHelper.bookIndex(bookCode)
        val bookName = bookNames2[bookIndex]
        val cleanText = textBeforeEmoji.replace("\ud83d\udcac", "")

        val shareText = "Explicação da passagem $bookName $currentChapter:$cleanText - $appName"

        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText)

        try {
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)))
        } catch (e: Exception) {
            // No app available to share
        }
    }

    /**
     * One tick of the player loop. Near the end it stops playback and clears highlights; when
     * paused it stops looping; otherwise it highlights the current verse and posts a runnable 50
     * ms later that calls this again and then updates the seek bar and clock.
     */
    fun syncAudioProgress(highlightedVerses: Array<String>) {
        val progressMillis = try {
            playbackService.getCurrentPosition()
        } catch (e: Exception) {
            return
        }

        val durationSeconds: Double = try {
            playbackService.getDuration().toDouble()
        } catch (e: Exception) {
            return
        }

        val progressSeconds = progressMillis * 0.001

        try {
            // The stop point is 0.4 s before the end: for a 60000 ms track, at 59.6 s or later.
            if (progressSeconds >= durationSeconds * 0.001 - 0.4) {
                Log.v("Media", "Entrei final ")
                Log.v("Media", "Entrei final 2")
                playbackService.pause()
                playbackService.stopPlayback()
                refreshVerses()
            } else {
                if (!playbackService.isPlaying()) {
                    playbackService.pause()
                    refreshVerses()
                } else {
                    // The runnable shows progressMillis captured when it was posted, one tick
                    // older than the value its own call to syncAudioProgress reads.
                    val advanceProgress = Runnable {
                        syncAudioProgress(highlightedVerses)

                        val progressBar: SeekBar = findViewById(R.id.SeekBarAudio)
                        progressBar.progress = progressMillis

                        val progressText: TextView = findViewById(R.id.actualTime)
                        // For 125000 ms: 2 minutes and 125 - 120 = 5 seconds, shown "02:05".
                        val seconds = TimeUnit.MILLISECONDS.toSeconds(progressMillis.toLong()) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(progressMillis.toLong()))
                        progressText.text = String.format(
                            Locale.ENGLISH,
                            "%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(progressMillis.toLong()),
                            seconds
                        )
                    }

                    if (highlightedVerses.size >= 1 && highlightedVerses[0] !== "naotem") {
                        highlightVerse(highlightedVerses, progressMillis)
                    }

                    handler.postDelayed(advanceProgress, 50)
                }
            }
        } catch (e: Exception) {
            // Ignored
        }
    }

    fun waitForAudio(audioUrl: String) {
        // Retries once per second, up to ten times, until playback has started
        if (playbackService.isPlaying() || verseIndex > 10) {
            // Reached once playback runs or the counter passes 10, which happens on the twelfth
            // call, about eleven seconds in, so the panel opens even if playback has not started.
            verseIndex = 0
            showCustomAudio(audioUrl)
        } else {
            handler.postDelayed({ waitForAudio(audioUrl) }, 1000)
            verseIndex++
        }
    }

    /**
     * RESULT_OK from the notes or colors screen reloads the chapter with the returned "veredit"
     * verse as audioStart, which moves the marked range; the scroll happens only on the first
     * load. Other results go to the Facebook callbackManager.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            Log.v("Vou apagar", "Entrei Result")
            if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                if (chapterIndex == 0) {
                    fabVolume.hide()
                }
                audioStart = data?.getIntExtra("veredit", 1) ?: 1
                LoadBibleTask().execute()
            } else {
                callbackManager.onActivityResult(requestCode, resultCode, data)
            }
        } catch (e: Exception) {
            // Ignored
        }
    }

    fun setThemeMode(theme: Int?) {
    }

    fun setChapterNumber(chapter: Int?) {
    }

    /**
     * Returns verseStart, the row index where the plan range ends; LoadBibleTask reads it for
     * audiobar.
     */
    fun getOrientation(): Int {
        return verseStart
    }

    fun setAudioPlaying(b: Boolean) {
        this.audioPlaying = b
    }

    /**
     * Configura o menu de opções na Action Bar com base nas configurações atuais.
     * @param menu O menu a ser inflado e configurado.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (menu != null) {
            menu.clear()
            menuInflater.inflate(R.menu.new_menu_bible, menu)

            // boxedL and context must be set before the menu is built, or the !! throws. When
            // lightTema returns true, every icon is tinted white.
            val isThemeDark = ThemeHelper.isDarkMode(boxedL!!)
            if (isThemeDark) {
                for (i in 0 until menu.size()) {
                    val item = menu.getItem(i)
                    val drawableNew = item.icon
                    if (drawableNew != null) {
                        drawableNew.mutate()
                        drawableNew.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
                    }
                }
            }

            // The book and chapter buttons live in action views; book names are looked up again
            // here, after doInBackground may have reread versionCode.
            bookNames2 = ThemeHelper.bookNames(this.versionCode, context!!)

            bookMenuItem = menu.findItem(R.id.bible_livros)

            val menuLayoutBook = MenuItemCompat.getActionView(bookMenuItem)
            val menuButtonBook = menuLayoutBook.findViewById<View>(R.id.bible_mode_livro) as Button

            if (this.bookCode != null) {
                this.bookTitle = bookNames2[ThemeHelper.bookIndex(this.bookCode!!)]
                menuButtonBook.text = this.bookTitle
            }

            chapterMenuItem = menu.findItem(R.id.bible_cap)

            val menuLayoutChapter = MenuItemCompat.getActionView(chapterMenuItem)
            val menuButtonChapter = menuLayoutChapter.findViewById<View>(R.id.bible_mode_cap) as Button
            menuButtonChapter.text = chapter.toString()

            // Search, version switch and language items are hidden on this screen; the language
            // button keeps its listener but is gone.
            val imageSearch = menu.findItem(R.id.imagebusca)
            imageSearch.isVisible = false

            val imageTheme = menu.findItem(R.id.changeVer)
            imageTheme.isVisible = false

            langMenuItem = menu.findItem(R.id.bible_lang)
            langMenuItem.isVisible = false

            val langMenuLayoutTab = MenuItemCompat.getActionView(langMenuItem)

            val langButtonTab = langMenuLayoutTab.findViewById<View>(R.id.bible_mode_cap) as Button

            if (chapterLabel != null) {
                langButtonTab.text = chapterLabel
            } else {
                langButtonTab.text = ThemeHelper.versionLabel(this.versionCode)
            }

            langButtonTab.setOnClickListener(clickListener)
            langButtonTab.visibility = View.GONE

            val isDarkTheme = ThemeHelper.isDarkMode(boxedL!!)
            if (isDarkTheme) {
                // Dark themes use one text color for the three buttons and light themes another;
                // their backgrounds are removed.
                menuButtonChapter.setTextColor(-0x1)
                menuButtonBook.setTextColor(-0x1)
                langButtonTab.setTextColor(-0x1)
            } else {
                menuButtonChapter.setTextColor(-0x1000000)
                menuButtonBook.setTextColor(-0x1000000)
                langButtonTab.setTextColor(-0x1000000)
            }

            menuButtonChapter.setBackgroundResource(0)
            menuButtonBook.setBackgroundResource(0)
            langButtonTab.setBackgroundResource(0)
        }

        return super.onCreateOptionsMenu(menu)
    }



    /**
     * Removing handler callbacks first stops the progress loop and audio retries from touching
     * views after destruction.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        if (this::adView.isInitialized) {
            this.adView?.destroy()
        }
        if (bibleDatabase != null) {
            bibleDatabase?.close()
        }
        if (coresRepository != null) {
            coresRepository?.close()
        }

        // The audio connection is unbound only while notesLoaded is set. Resetting the flag
        // keeps a second pass from unbinding again.
        if (notesLoaded) {
            this.unbindService(audioServiceConnection)
            notesLoaded = false
        }


        if (billingService != null) {
            this.unbindService(serviceConnection)
        }

        Log.v(logTag, "Entrei e Destroy o app")
        super.onDestroy()
    }

    /**
     * imageaudio toggles or starts audio like the tool button; changeFont passes the plan position
     * to the font screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.imageaudio -> {
                this.startAudio(true)
                return true
            }

            R.id.changeVer -> {
                try {
                    val eventBundleIcon = Bundle()
                    eventBundleIcon.putString("content_type", "main")
                    eventBundleIcon.putString("versionsid", this.versionCode)
                    this.analytics?.logEvent("changeSplit", eventBundleIcon)
                } catch (ee99: Exception) {
                }

                val intent4 = Intent(this, LangSplitDialogActivity::class.java)
                this.startActivity(intent4)
                return true
            }

            R.id.changeFont -> {
                try {
                    val eventBundleIcon = Bundle()
                    eventBundleIcon.putString("content_type", "main")
                    eventBundleIcon.putString("versionsid", this.versionCode)
                    this.analytics?.logEvent("changeFont", eventBundleIcon)
                } catch (ee99: Exception) {
                }

                val intent = Intent(this, FontMainActivity::class.java)
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, arrayName)
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, indexZ)
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, chapterIndex)
                intent.addFlags(65536)
                this.startActivity(intent)
                return true
            }

            R.id.imagebusca -> {
                val intent3 = Intent(this, NewBuscaActivity::class.java)
                this.startActivity(intent3)
                return true
            }

            R.id.imageclear -> {
                this.refreshVerses()
                return true
            }

            android.R.id.home -> {
                this.onBackPressed()
                return true
            }
        }


        return super.onOptionsItemSelected(item)
    }


    /**
     * Pauses the banner while the screen is not in front.
     */
    override fun onPause() {
        super.onPause()
        Log.v(logTag, "Entrei final Pause")
        if (this::adView.isInitialized) {
            this.adView?.pause()
        }
    }

    /**
     * On a grant startAudio(true) is retried; a denial only shows a message.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
       try {
            Log.i(logTag, "Entrei no onRequestPermissionsResult. " + requestCode)
            if (requestCode == storagePermissionRequestCode) {
                Log.i(logTag, "Received response for Storage permission request.")
                if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(logTag, "Storage permission has now been granted. Showing preview.")
                    val layout = findViewById<View>(ViewIds.coordinatorLayout) as CoordinatorLayout
                    Snackbar.make(layout, R.string.permision_available_storage, Snackbar.LENGTH_SHORT).show()
                    this.startAudio(true)
                } else {
                    Log.i(logTag, "Storage permission was NOT granted.")
                    val plBot = findViewById<View>(ViewIds.coordinatorLayout) as CoordinatorLayout
                    Snackbar.make(plBot, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show()
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        } catch (e: Exception) {
        }


    }

    override fun onResume() {
        super.onResume()
        this.bookNumber = 1

        if (this::adView.isInitialized) {
            this.adView?.resume()
        }
    }

    /**
     * Binds on each start; onServiceConnected then sets playbackService and notesLoaded.
     */
    override fun onStart() {
        super.onStart()
        Log.v(logTag, "START")

        try {
            val bindIntent = Intent(this, AudioPlaybackService::class.java)
            this.bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE)
        }catch (ss:Exception){
        }

    }

    /**
     * An active network that is connected or connecting counts; the server itself is not tested.
     */
    fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
    }

    /**
     * Buy prompt for apostolica notes; the positive button opens the subscription screen.
     */
    fun showBuyDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.apobuydialogtext))
        builder.setTitle(getString(R.string.apobuydialogtitle))
        builder.setCancelable(true)
        builder.setPositiveButton(getString(R.string.nivbuydialogviewprice)) { _, _ ->
            this.startActivity(Intent(this, SubApostolicaActivity::class.java))
        }
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
            dialog.cancel()
        }
        builder.show()
    }

    /**
     * Exact float matches for the five cycle values; any other value shows "1.00x".
     */
    fun formatSpeed(speed: Float): String {
        return when (speed) {
            0.75f -> "0.75x"
            0.9f -> "0.90x"
            1.0f -> "1.00x"
            1.25f -> "1.25x"
            1.5f -> "1.50x"
            else  -> "1.00x"
        }
    }

    // -------------------------------------------------------------------------
    // LoadBibleTask
    // -------------------------------------------------------------------------

    /**
     * Opens the Bible database, loads the current chapter and builds the verse items of the plan screen.
     */
    inner class LoadBibleTask : AsyncTask<Void, Void, String>() {

        /**
         * Rows built off the main thread; they reach verses only in onPostExecute.
         */
        private val loadedVerses = ArrayList<VerseData>()

        /**
         * Opens the right database, queries the verses, checks for a titulos table, sizes the
         * per-row arrays, then creates one VerseData per row followed by the footer rows. Errors
         * are logged and the result is the same either way, so onPostExecute shows whatever was
         * built.
         */
        override fun doInBackground(vararg params: Void): String {
            var notetextoC = "&#128172;"
            Log.v(logTag, "CarregaBanco doInBackground")
            try {
                Log.v(logTag, "onCreateView 1 Antes DB")
                // Closing the old helper first matters because onActivityResult runs this task
                // again on the same activity.
                if (versionCode == "apostolica") {
                    coresRepository?.close()
                    coresRepository = ApostolicaDatabaseHelper(context)
                    try {
                        coresRepository!!.createDatabase()
                    } catch (ioe: IOException) {
                    }
                    try {
                        coresRepository!!.openDatabase()
                    } catch (sqle: SQLException) {
                    }
                } else {
                    bibleDatabase?.close()
                    bibleDatabase = BibleDatabaseHelper(context)
                    try {
                        bibleDatabase!!.createDatabase()
                    } catch (ioe: IOException) {
                        throw Error("Unable to create database")
                    }
                    try {
                        bibleDatabase!!.openDatabase()
                    } catch (sqle: SQLException) {
                        throw sqle
                    }
                }
                // Read again so the query uses the version saved now.
                versionCode = preferences?.getString("versaob", getString(R.string.versaob)).toString()
                Log.v(logTag, "lingua: " + versionCode)
                try {
                    val db = if (versionCode == "apostolica") {
                        coresRepository!!.getWritableDatabase()
                    } else {
                        bibleDatabase!!.getWritableDatabase()
                    }

                    // These two versions have an extra rver column, used as the verse label.
                    if (versionCode == "ntlh" || versionCode == "msgpt") {
                        verseCursor = db.query(
                                "bible", arrayOf(
                                "livro",
                                "capitulo", "versiculo", "texto", "rver"
                        ), "livro = ? and capitulo = ?", arrayOf(bookCode.toString(), chapter.toString()), null, null, null
                        )
                    } else {
                        verseCursor = db.query(
                                "bible", arrayOf(
                                "livro",
                                "capitulo", "versiculo", "texto"
                        ), "livro = ? and capitulo = ?", arrayOf(bookCode.toString(), chapter.toString()), null, null, null
                        )
                    }

                    // Grouping by capitulo leaves one row per chapter, so the count is the number
                    // of chapters. backColor is taken as 1-based here, which is why the code
                    // is looked up at index minus one.
                    val cv = db.query(
                            "bible", arrayOf(
                            "livro",
                            "capitulo", "versiculo", "texto"
                    ), "livro = ? group by capitulo", arrayOf(ThemeHelper.bookCode(backColor!! - 1).toString()), null, null, null
                    )
                    setChapterNumber(cv.getCount())
                    val ct = db.query(
                            "bible", arrayOf(
                            "livro",
                            "capitulo", "versiculo", "texto"
                    ), "livro = ? group by capitulo", arrayOf(bookCode.toString()), null, null, null
                    )
                    setThemeMode(ct.getCount())
                    cv.close()
                    ct.close()
                    hasTitulos = false

                    // Looks in sqlite_master for a "titulos" table. Its presence decides whether
                    // titles come from that table or from the formattedNotes entries below.
                    val cursorTest = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'titulos'", null)
                    if (cursorTest != null) {
                        if (cursorTest.getCount() > 0) {
                            cursorTest.close()
                            hasTitulos = true
                        }
                        cursorTest.close()
                    }
                    when (hasTitulos!!) {
                        true -> {
                            chapterCursor = db.query(
                                    "titulos", arrayOf(
                                    "livro",
                                    "capitulo", "versiculo", "texto", "textoadd"
                            ), "livro = ? and capitulo = ?", arrayOf(bookCode.toString(), chapter.toString()), null, null, null
                            )
                        }
                        else -> if (versionCode == "acf"
                                || versionCode == "portuguese"
                                || versionCode == "kja"
                                || versionCode == "ptrecebida"
                                || versionCode == "ptantiga"
                                || versionCode.contains("sqlite")
                                || versionCode.contains("ntlh")
                                || versionCode.contains("nvipt")
                                || versionCode.contains("nvt")
                                || versionCode.contains("arc")
                        ) {
                            // Versions without a titulos table take titles from NoteFormatter
                            // entries for "<book>@<chapter>@".
                            formattedNotes = NoteFormatter.format(
                                            context!!,
                                            bookCode + "@" + chapter + "@", "3"
                                    )
                        }
                    }
                } catch (sqle: SQLException) {
                    // The database could not be read: copy it again before giving up
                    try {
                        if (versionCode == "apostolica") {
                            coresRepository!!.restoreDatabase()
                        } else {
                            bibleDatabase!!.restoreDatabase()
                        }
                    } catch (ioe: IOException) {
                    }
                    throw sqle
                }

                // For a 20-verse chapter, an audioStart of 25 or of 0 becomes 1.
                if (audioStart >= 1) {
                    if (audioStart > verseCursor!!.getCount()) {
                        audioStart = 1
                    }
                } else {
                    audioStart = 1
                }

                // New arrays on each successful load, so selection and note state do not carry
                // over into the reloaded chapter.
                noteTexts = arrayOfNulls<String?>(verseCursor!!.getCount())
                notiTexts = arrayOfNulls<String?>(verseCursor!!.getCount())
                radifMarks = IntArray(verseCursor!!.getCount())
                noteCounts = arrayOfNulls<Int?>(verseCursor!!.getCount())
                if (versionCode == "apostolica") loadAponotes()
                setAudioPlaying(false)
            } catch (e: Exception) {
                Log.v(logTag, "VER 34 " + e.localizedMessage)
            }

            try {
                if (versionCode == "niv") {
                    // A verse "a<n>x</n>b<n>y</n>" splits on "<n>" into three parts, so it has 2
                    // notes.
                    var contx = 0
                    val ncx = verseCursor!!.getCount()
                    while (contx < ncx) {
                        verseCursor!!.moveToPosition(contx)
                        val texto = verseCursor!!.getString(3)
                        val noti =
                            texto.split("<n>".toRegex()).toTypedArray()
                        noteCounts[contx] = noti.size - 1
                        contx++
                    }
                }
                var pos = 0
                val nz = verseCursor!!.getCount()
                while (pos < nz) {
                    radifMarks[pos] = 0

                    verseCursor!!.moveToPosition(pos)
                    val ori = VerseData()
                    ori.versiculo = verseCursor!!.getString(2)
                    ori.texto = verseCursor!!.getString(3)
                    ori.textoHTML = HtmlCompat.fromHtml(ori.texto, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    ori.tyfontes = typefaces[fontType]
                    ori.modo = boxedL
                    // Rows before the plan start and from getOrientation() on get audiobar 4, the
                    // rest 0. For example, with audioStart 3 and getOrientation() 10, rows 0
                    // and 1 get 4, rows 2 to 9 get 0, and rows 10 and up get 4 again.
                    ori.audiobar =
                        if (audioStart - 1 > pos || getOrientation() <= pos) 4 else 0
                    ori.fonte = fontSize
                    ori.cap = chapter
                    ori.livro = bookCode
                    ori.linguaBan = versionCode
                    ori.visibilidade = 0
                    ori.cores = preferences!!.getString(
                            "cores_" + ThemeHelper.bookIndex(
                                    bookCode
                            ) + "_" + chapter + "_" + verseCursor!!
                                    .getString(2), ""
                    )
                    ori.anotacoes = preferences!!.getString(
                            "anotacoes_" + ThemeHelper.bookIndex(
                                    bookCode
                            ) + "_" + chapter + "_" + verseCursor!!
                                    .getString(2), ""
                    )
                    if (versionCode == "niv") {
                        val texto = verseCursor!!.getString(3)
                        val noti =
                            texto.split("<n>".toRegex()).toTypedArray()
                        noteCounts[pos] = noti.size - 1
                        ori.notc = noteCounts[pos]
                        // noteTexts shows each note inline as "<b>{ x }</b>"; notiTexts keeps the
                        // <n> tags and puts the note marker in place of their content.
                        noteTexts[pos] =
                                "<b>" + verseCursor!!.getString(2) + ".</b> " + verseCursor!!.getString(3)
                                        .replace("\ufffd", "à").replace("{~}", "")
                                    .replace("<n>".toRegex(), "<b>{ ").replace("</n>".toRegex(), " }</b>")

                        notiTexts[pos] = "<b>" + verseCursor!!.getString(2) + ".</b> " + verseCursor!!.getString(3)
                            .replace("\ufffd", "à").replace("{~}", "")
                            .replace("(?<=<n>).*?(?=</n>)".toRegex(), notetextoC)
                    }

                    ori.rver = verseCursor!!.getString(2)

                    if (versionCode == "ntlh" || versionCode == "msgpt") {
                        ori.rver = verseCursor!!.getString(4)
                    }

                    // NIV verses with notes start in marker form.
                    if (versionCode == "niv" && noteCounts[pos]!! > 0) {
                        ori.noti = notiTexts[pos]
                        ori.notiHTML = HtmlCompat.fromHtml(ori.noti, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    } else if (versionCode == "apostolica") {
                        // For apostolica, the note marker is appended only when that verse has an
                        // entry in aponotes, and is empty otherwise.
                        notetextoC = if (aponotes[pos] != null) "&#128172;" else ""
                        var noti = "<b>" + ori.rver + ".</b> " + verseCursor!!.getString(3)
                            .replace("\ufffd", "à").replace("{~}", "")
                            .replace("(?<=<n>).*?(?=</n>)".toRegex(), "") + notetextoC
                        if (boxedZ!!) {
                            noti = noti.replace("<J>", "<font color=\"#901f32\">").replace("</J>", "</font>")
                        }
                        ori.noti = noti
                        ori.notiHTML = HtmlCompat.fromHtml(ori.noti, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    } else {
                        // Other versions: the verse label in small bold after four non-breaking
                        // spaces, with note contents removed.
                        var noti = "&nbsp&nbsp&nbsp&nbsp<small><b>" + ori.rver + "</b></small> " + verseCursor!!.getString(3)
                            .replace("\ufffd", "à").replace("{~}", "")
                            .replace("(?<=<n>).*?(?=</n>)".toRegex(), "")
                        if (boxedZ!!) {
                            noti = noti.replace("<J>", "<font color=\"#901f32\">").replace("</J>", "</font>")
                        }
                        if (versionCode == "ntlh" || versionCode == "msgpt") {
                            // Line breaks in these versions become <br />.
                            ori.noti = noti.replace("\n", "<br />")
                            ori.notiHTML = HtmlCompat.fromHtml(ori.noti, HtmlCompat.FROM_HTML_MODE_LEGACY)
                            if (verseCursor!!.getString(3).length == 0) {
                                ori.visibilidade = 8
                            }
                        } else {
                            ori.noti = noti
                            ori.notiHTML = HtmlCompat.fromHtml(noti, HtmlCompat.FROM_HTML_MODE_LEGACY)
                        }
                    }

                    Log.v("Titulos", hasTitulos!!.toString() + " ")

                    var titulo = ""

                    val isTitulos = boxedT

                    // Titles are added only when the "rtitulos" preference is 0.
                    if (isTitulos != null && isTitulos == 0) {
                        if (hasTitulos == false) {
                            // Without a titles table the titles come from entries shaped "livro@capitulo@versiculo@titulo[@texto]"
                            var t = 0
                            if (formattedNotes != null) {
                                val ncx1 = formattedNotes!!.size
                                while (t < ncx1) {
                                    try {
                                        val listItem =
                                            Regex("@").split(
                                                    formattedNotes!![t], 0
                                            ).dropLastWhile { it.isEmpty() }.toTypedArray()

                                        // The third field is the verse number: "40N@5@3@Heading"
                                        // gives verse 3 "<b>Heading</b>", and a fifth field adds a
                                        // line under it. When several entries match, the last one
                                        // wins.
                                        if (listItem[2].toInt() == verseCursor!!
                                                        .getString(2)
                                                        .toInt()
                                        ) {
                                            titulo = if (listItem.size > 4) "<b>" + listItem[3] + "</b><br />" + listItem[4] else "<b>" + listItem[3] + "</b>"
                                        }
                                    } catch (quq: NullPointerException) {
                                    }

                                    t++
                                }
                            }
                        } else {
                            try {
                                var contxf = 0
                                val nzf = chapterCursor!!.getCount()
                                while (contxf < nzf) {
                                    chapterCursor!!.moveToPosition(contxf)
                                    // As with the formattedNotes entries, the last matching row wins. A
                                    // non-empty fifth column adds text under the title.
                                    if (chapterCursor!!.getString(2)
                                            .toInt() == verseCursor!!.getString(2).toInt()
                                    ) {
                                        if (chapterCursor!!.getString(4).isNotEmpty()) {
                                            titulo = "<b>" + chapterCursor!!.getString(3)
                                                    .replace("\\sc", "") + "</b><br />" + chapterCursor!!.getString(
                                                    4
                                            )
                                        } else {
                                            titulo =
                                                "<b>" + chapterCursor!!.getString(3).replace("\\sc", "") + "</b>"
                                        }
                                    }
                                    contxf++
                                }
                            } catch (sb: Exception) {
                            }
                        }
                    }
                    Log.v("Titulos 2", titulo + " ")
                    ori.titulo = titulo
                    ori.copyright = false
                    ori.read = false
                    ori.nvt = false
                    ori.publicidade = false
                    ori.audiocopy = false
                    ori.corAccent = accentColor

                    ori.getBookmarkBack = ThemeHelper.markerBackground(
                            ori.cores,
                            context
                    )
                    ori.getTextColor = ThemeHelper.markerTextColor(
                            ori.cores,
                            context,
                            boxedL
                    )

                    loadedVerses.add(
                            ori
                    )
                    pos++
                }

                val readItem = VerseData()
                readItem.read = true
                readItem.copyright = false
                readItem.audiocopy = false
                readItem.cap = chapter
                readItem.livro = bookCode
                readItem.linguaBan = versionCode
                readItem.readkey = audioPath
                readItem.readtotalkey = audioUrl
                readItem.readchapter = isPlaying
                readItem.nvt = false
                readItem.publicidade = false
                loadedVerses.add(readItem)

                if (versionCode == "nvt") {
                    val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
                    var nvtText = "Adquira a versão física da NVT"
                    var nvtLink = "https://www.amazon.com.br/dp/B07CPDVQTK?&amp;tag=YOUR_AFFILIATE_TAG"
                    // Non-empty remote values nvttext and nvtlink replace the defaults;
                    // nvtTextSize sets the row's font size.
                    if (!mFirebaseRemoteConfig.getString("nvttext").isEmpty()) {
                        nvtText = mFirebaseRemoteConfig.getString("nvttext")
                    }
                    if (!mFirebaseRemoteConfig.getString("nvtlink").isEmpty()) {
                        nvtLink = mFirebaseRemoteConfig.getString("nvtlink")
                    }
                    val nvtTextSize = mFirebaseRemoteConfig.getLong("nvtTextSize")
                    val nvtItem = VerseData()
                    nvtItem.read = false
                    nvtItem.audiocopy = false
                    nvtItem.copyright = false
                    nvtItem.texto = nvtText
                    nvtItem.textoHTML = HtmlCompat.fromHtml(nvtText, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    nvtItem.fonte = nvtTextSize.toFloat()
                    nvtItem.titulo = nvtText
                    nvtItem.readkey = nvtLink
                    nvtItem.nvt = true
                    nvtItem.publicidade = false
                    loadedVerses.add(nvtItem)
                }

                // This is the row the scroll listener looks for through publicidade.
                if (!hasSelection && bannerRect) {
                    val adItem = VerseData()
                    adItem.read = false
                    adItem.audiocopy = false
                    adItem.copyright = false
                    adItem.nvt = false
                    adItem.publicidade = true
                    adItem.cap = chapter
                    adItem.livro = bookCode
                    adItem.linguaBan = versionCode
                    adItem.readkey = audioPath
                    adItem.readtotalkey = audioUrl
                    adItem.readchapter = isPlaying
                    loadedVerses.add(adItem)
                }

                if (versionCode == "ara") {
                    val audioItem = VerseData()
                    audioItem.copyright = false
                    audioItem.audiocopy = true
                    audioItem.read = false
                    audioItem.nvt = false
                    audioItem.linguaBan = versionCode
                    audioItem.publicidade = false
                    audioItem.texto = ThemeHelper.audioCopyright(versionCode, context)
                    audioItem.textoHTML = HtmlCompat.fromHtml(audioItem.texto, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    loadedVerses.add(audioItem)
                }

                val copyrightItem = VerseData()
                copyrightItem.copyright = true
                copyrightItem.audiocopy = false
                copyrightItem.read = false
                copyrightItem.nvt = false
                copyrightItem.linguaBan = versionCode
                copyrightItem.publicidade = false
                copyrightItem.texto = ThemeHelper.copyright(versionCode, context)
                copyrightItem.textoHTML = HtmlCompat.fromHtml(copyrightItem.texto, HtmlCompat.FROM_HTML_MODE_LEGACY)
                loadedVerses.add(copyrightItem)
            } catch (e: Exception) {
                Log.v(logTag, "VER 33 " + e.localizedMessage)
            }
            return "Done!"
        }

        /**
         * Empties the visible list before loading, so stale rows do not stay during a reload.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            progressBar.visibility = View.VISIBLE
            Log.v(logTag, "CarregaBanco onPreExecute")
            verses!!.clear()
            adapter?.notifyDataSetChanged()
        }

        /**
         * Publishes on the main thread: copies the row count into verseCount before the cursor
         * closes, then adds the built rows.
         */
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            try {
                Log.v("planos", "1")
                if (verseCursor != null) {
                    verseCount = verseCursor!!.count
                    verseCursor!!.close()
                } else {
                    verseCount = 0
                }
                if (chapterCursor != null) {
                    chapterCursor!!.close()
                }
                Log.v("planos", "2")
                verses!!.addAll(loadedVerses)
                adapter!!.notifyDataSetChanged()
                try {
                    val selected = selectedVerse
                    if (selected != null && selected == 1) {
                        Log.v("planos", audioStart.toString())
                        // Scrolls only when audioStart lies within the chapter.
                        if (audioStart > 0 && audioStart <= verseCount) {
                            // Scrolls so that the target item is aligned with the top of the list
                            val scroller = object : LinearSmoothScroller(this@NewPlanoTexto) {
                                override fun getVerticalSnapPreference(): Int = -1
                            }
                            Log.v("planos", audioStart.toString())
                            scroller.targetPosition = audioStart - 1
                            findViewById<RecyclerView>(R.id.recyclerView).layoutManager!!.startSmoothScroll(scroller)
                        }
                    }
                    Log.v("planos", "5")
                    selectedVerse = 0
                } catch (e: Exception) {
                    // ignore
                }
                Log.v("planos", "3")
                progressBar.visibility = View.GONE
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    // -------------------------------------------------------------------------
    // DownloadAudioTask
    // -------------------------------------------------------------------------

    inner class DownloadAudioTask : AsyncTask<String, String, String>() {

        /**
         * Downloads a chapter MP3 behind a progress dialog and then tries to play it.
         */
        private var progressDialog: ProgressDialog? = null

        override fun doInBackground(vararg aurl: String?): String? {
            var count = 0
            var partial: File? = null
            try {
                val url = URL(aurl[0])
                val connection = url.openConnection()
                connection.connect()
                val lenghtOfFile = connection.contentLength
                Log.d("ANDRO_ASYNC", "Lenght of file: $lenghtOfFile")

                // A content length below 1000 bytes, including -1 when the server gives none,
                // skips the download; unless the file exists, playback then shows the error
                // dialog.
                if (lenghtOfFile >= 1000) {
                    Log.v("ANDRO_ASYNC", "Entrei no if $lenghtOfFile")
                    val input = BufferedInputStream(url.openStream())
                    input.use {
                        val folder = "${getExternalFilesDir(null)!!.path}/${packageName}/${versionCode}/mp3/"
                        File(folder).mkdirs()

                        val target = File(
                            "${getExternalFilesDir(null)!!.path}/${packageName}/${versionCode}/mp3/${bookCode}_${chapter}.mp3"
                        )
                        partial = target
                        val output = FileOutputStream(target)
                        output.use {
                            val data = ByteArray(1024)
                            var total: Long = 0
                            // The lambda stores each read in count and yields it, ending the loop
                            // at -1.
                            while ({ count = input.read(data); count }() != -1) {
                                total += count.toLong()
                                // Percent done: 512000 of 2048000 bytes publishes 25.
                                publishProgress("" + (total * 100 / lenghtOfFile).toInt())
                                output.write(data, 0, count)
                            }
                            output.flush()
                            output.close()
                            input.close()
                        }
                    }
                }
            } catch (e: Exception) {
                // An incomplete file is removed so it is not taken for a finished download.
                partial?.delete()
            }
            return null
        }

        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(this@NewPlanoTexto)
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog!!.setCancelable(true)
            progressDialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            progressDialog!!.setMessage(this@NewPlanoTexto.getString(R.string.download))
            progressDialog?.show()
            // Cancelling only closes the dialog; the download goes on, and onPostExecute still
            // starts playback.
            progressDialog!!.setOnCancelListener(DialogInterface.OnCancelListener { })
        }

        override fun onProgressUpdate(vararg values: String?) {
            Log.d("ANDRO_ASYNC", values[0]!!)
            try {
                progressDialog!!.progress = Integer.parseInt(values[0]!!)
            } catch (e: Exception) {
                // ignore
            }
        }

        /**
         * Runs whether or not the download worked; startAudioPlayback shows the error dialog when
         * the file is missing.
         */
        override fun onPostExecute(result: String?) {
            try {
                progressDialog!!.dismiss()
            } catch (e: Exception) {
                // ignore
            }
            showAudioSnackbar()
            startAudioPlayback()
        }

        override fun onCancelled(s: String?) {
            try {
                progressDialog!!.dismiss()
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    // -------------------------------------------------------------------------
    // ShareTask
    // -------------------------------------------------------------------------

    inner class ShareTask : AsyncTask<String, String, String>() {

        /**
         * Shows a progress dialog while the Facebook link share is prepared.
         */
        private var progressDialog: ProgressDialog? = null

        override fun doInBackground(vararg params: String?): String? {
            // The link verse is the first selected row plus one; the quote is the shared verse
            // text.
            val verse = selectedVerseIndex!! + 1
            val content = ShareLinkContent.Builder()
                .setContentUrl(
                    Uri.parse("https://share.example/app/${versionCode}/${bookCode}/${chapter}/$verse")
                )
                .setQuote(params[0])
                .build()
            shareDialog.show(content)
            return "Done!"
        }

        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(this@NewPlanoTexto)
            progressDialog!!.setMessage(this@NewPlanoTexto.getString(R.string.share_dialog))
            progressDialog!!.isIndeterminate = false
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            progressDialog!!.dismiss()
        }
    }
}
