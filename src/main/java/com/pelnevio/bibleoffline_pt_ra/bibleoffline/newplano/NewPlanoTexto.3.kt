package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.app.backup.BackupManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.AudioPlaybackService
import com.pelnevio.bibleoffline_pt_ra.android.resources.Convertfunctions
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.adapter.VerseCardAdapter
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.youtube.player.YouTubeIntents
import com.google.firebase.analytics.FirebaseAnalytics
import app.model.VerseData

// Reading-plan text screen with an audio player, a video button and an ad banner.
class NewPlanoTexto : AppCompatActivity() {
    lateinit var aponotes: Array<String>
    lateinit var avaButton: FloatingActionButton
    private lateinit var adView: AdView
    private var context: Context? = null
    private var adLoaded: Boolean = false
    private var preferences: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var verseList: ArrayList<String>? = null
    private var container: ViewGroup? = null
    lateinit var bookMenuItem: MenuItem
    private var chapterMenuItem: MenuItem? = null
    private var optionMenuItem: MenuItem? = null
    lateinit var progressBar: ProgressBar
    private var verseCursor: Cursor? = null
    private var chapterCursor: Cursor? = null
    private var apoEnabled: Boolean? = null
    private var bookTitle: String? = null
    lateinit var bookNames2: Array<String>
    lateinit var colorLayout: LinearLayout
    private lateinit var tabNames: Array<String>
    lateinit var fabVolume: FloatingActionButton
    lateinit var fabVideo: FloatingActionButton
    private var bookCode: String? = null
    private lateinit var notesScroll: ScrollView
    private var coresText: String? = null
    lateinit var bookNames: Array<String>
    lateinit var audioService: AudioPlaybackService
    private var versionCode: String = "acf"
    private var chapterLabel: String? = null
    private var verseKey: String? = null
    private var chapter: Int = 1
    lateinit var audioPath: String
    private var verseStart: Int = 1
    lateinit var callbackManager: com.facebook.CallbackManager
    private var passageTitle: String = ""
    lateinit var chapterIds: Array<Int>
    lateinit var planVersions: Array<Int>
    lateinit var noteCounts: Array<Int>
    lateinit var radifMarks: IntArray
    private var bookNumber: Int? = null
    private var analytics: FirebaseAnalytics? = null
    private var verses: List<VerseData>? = null
    private var verseIndex: Int = 0
    private var lastPosition: Int = 0
    private var itemCount: Int = 0
    private var selectedText: String? = null
    private var adapter: VerseCardAdapter? = null
    private var hasSelection: Boolean = false
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity.
     */
    private val handler = Handler()
    private var fontScale: Float? = null
    private var audioPlaying: Boolean = false

    private fun hideControls() {
        colorLayout.setVisibility(8)
        // The notes panel is hidden only for the "apostolica" version.
        if (versionCode.contentEquals("apostolica")) {
            notesScroll.setVisibility(8)
        }
        // 8 is View.GONE. Only buttons that are currently gone are changed and made clickable
        // again.
        if (fabVolume.getVisibility() == 8) {
            fabVolume.t()
            fabVolume.setClickable(true)
        }
        if (avaButton.getVisibility() == 8) {
            avaButton.t()
            avaButton.setClickable(true)
        }
        updateVideoButton(true)
        refreshVerses()
    }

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
        // getWidth() returns 0 until the container has been laid out, so the full screen width is
        // used instead.
        if (adWidth == 0f) {
            adWidth = widthPixels
        }
        // Converts pixels to dp, truncating the result. For example, 1080 px at density 2.75 gives
        // 392 dp.
        val adWidthDps = (adWidth / densityValue).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidthDps)
    }

    private fun loadBanner() {
        findViewById<FrameLayout>(R.id.ad_view_container).setVisibility(View.VISIBLE)
        adView.setAdUnitId(getString(R.string.banner_principal))
        adView.setAdSize(getAdSize())
        Log.v("Ads AdSize", getAdSize().toString())
        val adRequest = com.google.android.gms.ads.AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    private fun updateVideoButton(show: Boolean) {
        // An empty or one-character title hides the button whatever show asks for.
        if (passageTitle.length > 1) {
            if (show) {
                fabVideo.t()
            } else {
                fabVideo.l()
            }
        } else {
            fabVideo.l()
        }
    }

    private fun openVideo() {
        // passageTitle is used as the video id. If no app handles the intent, a youtu.be link with
        // that id is shared instead.
        val sharedIntent = YouTubeIntents.createPlayVideoIntent(this, passageTitle)
        try {
            startActivity(sharedIntent)
        } catch (ex: ActivityNotFoundException) {
            // getBookIndex(bookCode) must return an index inside bookNames2, or this throws inside
            // the catch.
            val bookName = bookNames2[Convertfunctions.getBookIndex(bookCode)]
            Convertfunctions.shareLink(this, ("https://youtu.be/" + passageTitle).toString(), "$bookName $chapter")
        }
    }

    private fun showAudioSnackbar() {
        // This prompt is shown only for the "ara" version. Any failure building or showing it is
        // ignored.
        if (versionCode.contentEquals("ara")) {
            try {
                val rootLayout = findViewById<View>(R.id.coordinatorLayout) as CoordinatorLayout
                // Duration 0 is Snackbar.LENGTH_LONG.
                val snackbar = Snackbar.make(rootLayout, R.string.audio_biblia_falada, 0)
                snackbar.b0(-1)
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
                snackbar.N()
            } catch (ex: Exception) {
            }
        }
    }

    private fun showCustomAudio(ntms: String?) {
        try {
            // Uses chapterLabel when it is set, otherwise a label derived from versionCode.
            val nn = chapterLabel ?: Convertfunctions.convertSQL(versionCode)
            (findViewById<View>(R.id.tituloAudio) as TextView).text = String.format("%s %d - %s", *arrayOf(bookNames2[Convertfunctions.getBookIndex(bookCode)], chapter, nn))
            Log.v("Jonas", "Entrei aqui no showCustom")
            setupAudioControls()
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
                // This is outside the inner try, so playback stops even if hiding the player or
                // restoring the buttons throws.
                audioService.stopPlayback()
                try {
                    hideAudioPlayer()
                    showReadingButtons()
                } catch (ex: Exception) {
                }
            }
            val seekBar = findViewById<View>(R.id.SeekBarAudio) as SeekBar
            // The bar's range is set to the service's duration, so progress values share the
            // duration's units.
            seekBar.max = audioService.getDuration()
            (findViewById<View>(R.id.totalTime) as TextView).text = audioService.getDurationText()
            seekBar.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View, event: MotionEvent): Boolean {
                    onSeekBarTouch(view)
                    // Returning false leaves the event unconsumed, so the SeekBar still handles
                    // the drag itself.
                    return false
                }
            })
            // Null ntms yields the single entry "naotem". Trailing empty entries are dropped, so
            // "0,5,12," gives ["0","5","12"], and an empty string gives an empty array.
            tabNames = ntms?.split(",")?.dropLastWhile { it.isEmpty() }?.toTypedArray() ?: arrayOf("naotem")
            // An IllegalStateException here is ignored so the playback buttons below still get
            // their listeners.
            try {
                setupVerseTimesFromArray(tabNames)
            } catch (ex: IllegalStateException) {
            }
            (findViewById<View>(R.id.ButtonPlayStop) as ImageButton).setImageResource(R.drawable.ic_pause_black_24dp)
            (findViewById<View>(R.id.ButtonPlayStop) as ImageButton).setOnClickListener {
                // The large and compact controls call the same handlers, so both layouts act on
                // the same tabNames.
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
                // There is no else branch, so a saved speed outside these five values never
                // changes when the button is tapped.
                when {
                    fontScale == 1.0f -> fontScale = 1.25f
                    fontScale == 0.75f -> fontScale = 0.9f
                    fontScale == 0.9f -> fontScale = 1.0f
                    fontScale == 1.25f -> fontScale = 1.5f
                    fontScale == 1.5f -> fontScale = 0.75f
                }
                audioService.setPlaybackSpeed(fontScale!!)
                // commit() writes synchronously on the UI thread, so the new speed is stored
                // before the label changes.
                prefsEditor!!.putFloat("speed_tipo", fontScale!!)
                prefsEditor!!.commit()
                (findViewById<View>(R.id.speedButton) as Button).text = formatSpeed(fontScale!!)
            }
        } catch (e: NullPointerException) {
            Log.v("score error", e.toString())
        }
    }

    companion object {
        private val logTag = "newnew"
        private val REQUEST_CODE: Int = 118
        private val storagePermissionRequestCode: Int = 117
        fun currentWeek(): Int {
            return REQUEST_CODE
        }
    }

    private var autoPlay: Boolean? = false
}
