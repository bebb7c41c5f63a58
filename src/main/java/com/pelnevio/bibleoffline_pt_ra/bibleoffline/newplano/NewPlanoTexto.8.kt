package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.AudioPlaybackService
import com.pelnevio.bibleoffline_pt_ra.android.resources.ShareOptionsAdapter
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.share.ShareImageActivity
import com.facebook.CallbackManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import bibleapp.core.common.data.db.helpers.ApostolicaDatabaseHelper
import bibleapp.core.common.data.db.helpers.BibleDatabaseHelper
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit

class NewPlanoTexto : AppCompatActivity() {

    companion object {
        private val logTag = NewPlanoTexto::class.java.simpleName
        private val REQUEST_CODE = 9999
        val storagePermissionRequestCode = 5000
    }

    val typefaces = arrayOf(Typeface.DEFAULT, Typeface.MONOSPACE, Typeface.SANS_SERIF, Typeface.SERIF)
    private lateinit var notesText: TextView
    lateinit var progressBar: ProgressBar
    lateinit var fabVolume: FloatingActionButton
    private var chapterLabel: String? = null
    var textColor: Int? = null
    var verseNumberColor: Int? = null
    var keepScreenOn: Boolean? = null
    var autoPlay = false
    private var passageTitle: String? = null
    private var verseStart = 1
    private var chapter = 1
    var scrollPosition = 0
    private var menuItem: MenuItem? = null
    /**
     * Bound to the looper of the thread that creates the activity (the main thread), so posted
     * runnables may update views.
     */
    private val handler = Handler()
    /**
     * Also serves as the retry counter for waitForAudio, which resets it to 0 once it gives up
     * waiting.
     */
    private var verseIndex = 0
    var backgroundColor: Int? = null
    var versionCode = "acf"
    var bookCode: String? = null
    lateinit var callbackManager: CallbackManager
    lateinit var shareDialog: com.facebook.share.widget.ShareDialog
    lateinit var radifMarks: IntArray
    var verseCursor: Cursor? = null
    var chapterCursor: Cursor? = null
    var coresRepository: ApostolicaDatabaseHelper? = null
    var bibleDatabase: BibleDatabaseHelper? = null
    var fontSize: Float? = null
    var fontScale: Float? = null
    var fontType = 0
    var verseCount = 0
    var audioStart = 1
    private var coresText: String? = null
    var verseList: ArrayList<String>? = null

    private var chapterIndex = 0
    lateinit var audioService: AudioPlaybackService
    private val audioServiceConnection = AudioServiceConnection()
    lateinit var bookNames: Array<String>
    lateinit var noteCounts: Array<Int>
    lateinit var notiTexts: Array<String>
    lateinit var noteTexts: Array<String>
    lateinit var readKey: String
    lateinit var readTotalKey: String
    private var highlightColor: Int? = null
    var titleColor: Int? = null
    private var darkMode: Boolean? = null
    var readFinished: Boolean? = null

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
        // verseNum is zero-based here and shared one-based: verseNum 0 becomes "1".
        val verseStr = (verseNum + 1).toString()
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"

        val pm = packageManager
        val resolveInfo = pm.queryIntentActivities(sendIntent, 0)
        Collections.reverse(resolveInfo)

        // The dialog's `which` index selects the branch below, so names and icons must keep this
        // order and the same length.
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

        // Image sharing opens ShareImageActivity directly, with no option dialog.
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
            builder.w(getString(R.string.share))

            builder.setAdapter(shareOptionsAdapter) { _, which ->
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "${bookCode}_${chapterStr}_$verseStr")
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "versiculomain")
                bundle.putString("versionsid", versionCode)

                if (which == 0) {
                    Log.i("Facebook", "Entrei no log do Facebook")
                    bundle.putString("method", "Facebook")

                    // When this check fails, nothing is shared, but the analytics event below is
                    // still logged.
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
                        // Restricted to this package. If it is not installed, startActivity throws
                        // and the catch below swallows it.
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
                // getAnalytics returns null.
                getAnalytics(this@NewPlanoTexto)!!.logEvent("share", bundle)
                onShareFinished(this@NewPlanoTexto)
            }

            val shareDialog = builder.y()
            // A cancel is followed by a dismiss, so onShareFinished can run more than once for one
            // dialog.
            shareDialog.setOnCancelListener {
                onShareFinished(this@NewPlanoTexto)
            }
            shareDialog.setOnDismissListener {
                onShareFinished(this@NewPlanoTexto)
            }
        }
    }

    fun sharePassage() {
        val textBeforeEmoji = notesText.text.toString()
        val appName = getString(R.string.apo_biblia_menu)
        val currentChapter = chapter
        val bookIndex = ThemeHelper.getBookIndex(bookCode)
        val bookName = bookNames[bookIndex]
        // Removes every occurrence of this surrogate pair from the notes text before sharing.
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
     * Polls playback every 50 ms while audio plays. Any failure reading position or duration
     * returns without rescheduling, which ends the loop.
     */
    fun syncAudioProgress(highlightedVerses: Array<String>) {
        val progressMillis = try {
            audioService.getCurrentPosition()
        } catch (e: Exception) {
            return
        }

        val durationSeconds: Double = try {
            audioService.getDuration().toDouble()
        } catch (e: Exception) {
            return
        }

        // Position and duration arrive in milliseconds and are compared in seconds.
        val progressSeconds = progressMillis * 0.001

        try {
            // Within 0.4 s of the end counts as finished. For a 120000 ms track, playback stops
            // once the position reaches 119.6 s.
            if (progressSeconds >= durationSeconds * 0.001 - 0.4) {
                Log.v("Media", "Entrei final ")
                Log.v("Media", "Entrei final 2")
                audioService.pause()
                audioService.stopPlayback()
                refreshVerses()
            } else {
                // Paused by the user or the service: the loop stops here.
                if (!audioService.isPlaying()) {
                    audioService.pause()
                    refreshVerses()
                } else {
                    // Re-invokes syncAudioProgress, so each tick schedules the next. The UI uses
                    // the position captured at the start of this tick.
                    val advanceProgress = Runnable {
                        syncAudioProgress(highlightedVerses)

                        val progressBar: SeekBar = findViewById(R.id.SeekBarAudio)
                        progressBar.progress = progressMillis

                        val progressText: TextView = findViewById(R.id.actualTime)
                        // Seconds within the current minute. For 125000 ms: 125 - 120 = 5, shown
                        // as "02:05".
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
                        highlightVerseAt(highlightedVerses, progressMillis)
                    }

                    // 50 ms gives about 20 UI updates per second.
                    handler.postDelayed(advanceProgress, 50)
                }
            }
        } catch (e: Exception) {
            // Ignored
        }
    }

    fun waitForAudio(audioUrl: String) {
        // Retries once per second, up to ten times, until playback has started
        if (audioService.isPlaying() || verseIndex > 10) {
            // Reset so the next wait starts its count from zero.
            verseIndex = 0
            showCustomAudio(audioUrl)
        } else {
            handler.postDelayed({ waitForAudio(audioUrl) }, 1000)
            verseIndex++
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any failure here is swallowed, including an uninitialised callbackManager or fabVolume.
        try {
            Log.v("Vou apagar", "Entrei Result")
            if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                if (chapterIndex == 0) {
                    fabVolume.l()
                }
                // Verse to start audio from. Defaults to 1 when data or the extra is missing.
                audioStart = data?.getIntExtra("veredit", 1) ?: 1
                LoadTask().execute()
            } else {
                // Every other result is forwarded so Facebook share callbacks receive their
                // outcome.
                callbackManager.onActivityResult(requestCode, resultCode, data)
            }
        } catch (e: Exception) {
            // Ignored
        }
    }

}
