package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.app.backup.BackupManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Typeface
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.GestureDetector
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.android.vending.billing.IInAppBillingService
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.AudioPlaybackService
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.adapter.VerseCardAdapter
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import app.bible.offline.data.db.helper.ApostolicaDatabaseHelper
import app.bible.offline.data.db.helper.BibleDatabaseHelper
import app.model.ColorOption
import app.model.ListItemInfo
import app.model.VerseData
import kotlin.math.abs

class NewPlanoTexto : AppCompatActivity() {

    companion object Companion {
        private val REQUEST_CODE = 200
        private val storagePermissionRequestCode = 0
        private val logTag = "MyActivity"



        fun currentWeek() = getSizeValue()
    }

    private val handler = android.os.Handler()
    private var audioStart = 1
    private var bannerRect = false
    private var preferences: SharedPreferences? = null
    private var accentColor: Int = 0
    private var versionCode = "acf"
    private var adapter: VerseCardAdapter?  = null
    private var context: Context? = null
    private lateinit var prefsEditor: SharedPreferences.Editor
    private var hasSelection: Boolean = false

    private var audioPath: String? = null

    private var audioUrl: String? = null

    private var tabNames: Array<String>? = null
    private var fontType = 0
    private var fontScale: Float? = null
    lateinit var bookNames2: Array<String>
    lateinit var avaButton: FloatingActionButton
    lateinit var bookMenuItem: MenuItem
    lateinit var fabVolume:    FloatingActionButton
    lateinit var fabVideo: FloatingActionButton
    private var bookCode = ""
    private var verseKey: String? = null
    private var chapter = 1
    lateinit var colorLayout: LinearLayout
    lateinit var passageTitle: String
    private var coresText: String? = null
    private var coreNames: List<String>? = null
    lateinit var chapterLabel: String
    lateinit var bookNames: Array<String>
    lateinit var titles: Array<String>
    lateinit var labels: Array<String>
    private var isPlaying = false
    private var verseList: ArrayList<String>? = null
    private var container: ViewGroup? = null
    private var chapterMenuItem: MenuItem? = null
    private var bookmarkMenuItem: MenuItem? = null
    lateinit var progressBar: ProgressBar
    private var adView: AdView? = null
    private var cachedCount: Int = 0
    private var adLoaded: Boolean = false
    private var backupManager: BackupManager? = null
    private var verseCursor: Cursor? = null
    private var chapterCursor: Cursor? = null
    private var baseUrl =
        "https://cdn.example/audio/"

    private var savedBook: Int? = null
    private var savedChapter: Int? = null
    private var savedVerse: Int? = null
    private var savedMode: Boolean? = null
    private var savedPlan: Int? = null
    private var savedDay: Int? = null
    lateinit var chapterIds: Array<Int>
    lateinit var aponotes: Array<String>
    lateinit var planVersions: Array<Int>
    lateinit var noteCounts: Array<Int>
    lateinit var commentFlags: Array<Int>
    lateinit var radifMarks: IntArray

    private var apoEnabled: Boolean? = null
    private var isDownloading: Boolean = false
    private var fontSize: Float? = null
    private var chapterIndex = 0
    private var endPage = 0
    private var pageCount = 0
    private var lastScrollY = 0
    private var selectedPosition = 0
    private var versionEnabled: Boolean? = null
    private var backColor: Int? = null
    private var bookIndex: Int? = null
    private var verseStart = 1
    private var bookName: String? = null
    private var planName: String? = null
    private var analytics: FirebaseAnalytics? = null

    private var nivPurchased: Boolean? = false

    private var billingService: IInAppBillingService? = null
    lateinit var serviceConnection: ServiceConnection
    lateinit var callbackManager: com.facebook.CallbackManager
    lateinit var shareDialog: com.facebook.share.widget.ShareDialog

    private var typefaces = arrayOf(Typeface.DEFAULT, Typeface.MONOSPACE, Typeface.SANS_SERIF, Typeface.SERIF)
    private var bibleDbHelper: BibleDatabaseHelper? = null
    private var apostolicaDbHelper: ApostolicaDatabaseHelper? = null
    private var scrollView: ScrollView? = null
    private var textView: TextView? = null
    private var listItems: ArrayList<ListItemInfo>? = null
    private var colorOptions: ArrayList<ColorOption> = ArrayList()

    // Opens the language picker
    private val clickListener: View.OnClickListener = object : View.OnClickListener {
        // Any exception from launching the picker is swallowed, so a failed tap does nothing. The
        // result comes back under request code 500.
        override fun onClick(view: View) {
            try {
                val i = Intent(this@NewPlanoTexto, LangNewActivity::class.java)
                startActivityForResult(i, 500)
                // Called right after startActivityForResult so the picker opens with these
                // animations instead of the default transition.
                overridePendingTransition(R.anim.bottom_up, R.anim.bottom_down)
            } catch (e: Exception) {
            }
        }
    }

    private var verses: List<VerseData>? = null

    lateinit var playbackService: AudioPlaybackService
    var notesLoaded = false

    /**
     * playbackService is lateinit and is only assigned here, so it may be read only while
     * notesLoaded is true. Disconnecting clears the flag but keeps the old reference.
     */
    private val audioServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // We've bound to AudioPlaybackService, cast the IBinder and get
            // AudioPlaybackService instance
            val binder = service as AudioPlaybackService.LocalBinder
            playbackService = binder.service
            notesLoaded = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            notesLoaded = false
        }
    }
    /**
     * Wires the click and gesture handling before the adapter is attached, so no item is shown
     * without it. The adapter gets the verses list as it is at call time.
     */
    private fun initAdapter() {
        adapter = VerseCardAdapter(this.verses, this)
        adapter!!.setClickListener(object : VerseCardAdapter.ItemClickListener {
            // Every item shares this one detector, so a fling is judged the same on any row.
            private val gestureDetector = GestureDetector(this@NewPlanoTexto.context, SwipeListener())
            override fun onItemClick(position: Int, v: View) {
                // Implement the functionality you want to happen when user touches an item in the RecyclerView

                Log.d("Pergunta", "Vou clicar -1")
                Log.d("Pergunta", "onItemClick pos = $position")

                Log.d("Pergunta", "Vou clicar 0")
                // Tap and long press both call seekTo with the item position, so a long press acts
                // just like a tap.
                seekTo(position)
                Log.d("Pergunta", "Vou clicar 1")
            }

            override fun onItemLongClick(position: Int, v: View) {
                // Use this method to react to a long press
                Log.d("Pergunta", "onItemLongClick pos = $position")
                seekTo(position)

            }

            override fun onItemTouch(position: Int, v: View, event: MotionEvent) {
                // The detector's result is discarded, so the item view is never told whether the
                // gesture was used.
                gestureDetector.onTouchEvent(event)
            }

            // A finger moving right, with a positive x difference, goes to nextChapter. Moving
            // left goes to refreshVerses2.
            fun swipeRight() {

                nextChapter()

                Log.d("Pergunta", "right 2")
            }

            fun swipeLeft() {
                refreshVerses2()
                Log.d("Pergunta", "left 2")
            }

            // Vertical swipes are only logged and change nothing.
            fun swipeUp() {
                Log.d("Pergunta", "top 2")
            }

            fun swipeDown() {
                Log.d("Pergunta", "bottom 2")
            }

            inner class SwipeListener : GestureDetector.SimpleOnGestureListener() {
                private val minDistance: Int
                private val minVelocity: Int

                init {
                    // Both values are raw pixels, and pixels per second for velocity. They are not
                    // scaled by screen density.
                    minDistance = 50
                    minVelocity = 100
                }

                override fun onDown(event: MotionEvent): Boolean {
                    Log.d("Pergunta", "onDown ")

                    // Returning true reports the down event as handled. onItemTouch ignores that
                    // result anyway.
                    return true
                }

                /**
                 * For example, dx = -80, dy = 20 and vx = -300 is horizontal, since 80 > 20. It
                 * passes both limits (80 > 50 and 300 > 100) and calls swipeLeft. With dx = 40
                 * nothing fires.
                 */
                override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                    Log.d("Pergunta", "onFling")
                    try {
                        val yDifference = e2.y - e1.y
                        val xDifference = e2.x - e1.x
                        Log.v("Pergunta", "SWIPE "+abs(xDifference) + " Velo: " + abs(velocityX))
                        // When both differences are equal, the fling is treated as vertical.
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
                        // Returns true even when a fling is below the limits and triggers nothing.
                        // It returns false only if an exception was caught.
                        return true
                    } catch (exception: Exception) {
                        return false
                    }

                }
            }
        })
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = adapter
    }
}
