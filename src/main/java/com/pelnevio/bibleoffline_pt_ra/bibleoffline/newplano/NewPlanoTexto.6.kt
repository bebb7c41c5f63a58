package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import app.model.VerseData
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.AudioPlaybackService
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.adapter.VerseCardAdapter
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics

class NewPlanoTexto : AppCompatActivity() {

    private var fontScale: Float? = null
    /**
     * Every per-verse array here is indexed by the same position as verses; a radifMarks entry of
     * 1 marks that verse as selected or currently read.
     */
    lateinit var chapterIds: Array<Int?>
    lateinit var noteCounts: Array<Int?>
    lateinit var radifMarks: IntArray
    private var context: Context? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    lateinit var bookNames2: Array<String>
    private var bookCode: String? = null
    private lateinit var notesText: TextView
    lateinit var audioService: AudioPlaybackService
    private var textColorMode: Int? = null
    lateinit var passageTitle: String
    private var verseCount: Int = 0
    private var analytics: FirebaseAnalytics? = null
    private var verses: List<VerseData>? = null
    private var adapter: VerseCardAdapter? = null
    private var selectedVerseIndex: Int? = null
    private var audioPlaying: Boolean = false
    private var hasSelection: Boolean = false
    private var versionCode: String? = "acf"
    private var chapter: Int = 1
    private var verseStart: Int = 1
    private var baseUrl: String? = null
    private var extraText: String? = null
    private var autoPlay: Boolean? = null

    private fun copyVerses() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        var details = ""
        // Starts at "1" so the link still points at verse 1 when nothing is selected; otherwise
        // the link uses the first selected verse number.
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
                    // For NIV verses that carry notes, text inside braces is removed from
                    // everything gathered so far, then the empty braces and the doubled spaces
                    // left behind.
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
        details = bookNames2[ThemeHelper.bookIndex(bookCode)] + " " + chapter + ":" + details.replace("💬", "").trim() + "\n https://verses.example/app/" + versionCode + "/" + bookCode + "/" + chapter + "/" + text
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.versiculo), details))
        // Duration 0 is Snackbar.LENGTH_LONG.
        Snackbar.make(findViewById<CoordinatorLayout>(R.id.rootViewb), getString(R.string.copiarm), 0).show()
        hideControls()
        refreshVerses()
    }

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

    private fun shareSelection(shareOnly: Boolean = false) {
        // Defaults to 0 when nothing is selected; otherwise it becomes the zero-based index of the
        // first selected verse.
        selectedVerseIndex = 0
        var details = ""
        var text = ""
        var anchorSet = false
        for (i in 0 until verseCount) {
            if (radifMarks[i] == 1) {
                details += " ${Html.fromHtml(verses!![i].noti).toString().trim()}"
                text = if (details.contentEquals("")) "" + (i + 1) else "$text;${(i + 1)}"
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
        // versionText is the same passage as shareText but without the trailing app name.
        val versionText = bookNames2[ThemeHelper.bookIndex(bookCode)] + " " + chapter + ":" + details.replace("💬", "")
        val shareText = bookNames2[ThemeHelper.bookIndex(bookCode)] + " " + chapter + ":" + details.replace("💬", "") + " - " + appName
        hideControls()
        invalidateOptionsMenu()
        showPassage(shareText, bookCode, chapter, selectedVerseIndex!!, text, versionText, shareOnly)
    }

    // Timings are in seconds; the first entry past the playback position marks the verse being read.
    private fun highlightVerse(timings: Array<String>, currentPosition: Int) {
        // Playback position is in milliseconds and timings are in seconds, so 12500 ms becomes
        // 12.5; with timings ["5","11","20"] the first entry above 12.5 is index 2, and verse 2 is
        // highlighted. A timing that fails to parse ends the search silently.
        val target = currentPosition * 0.001
        try {
            for (i in timings.indices) {
                if (target < timings[i].toDouble()) {
                    if (i < timings.size) {
                        radifMarks[i] = 1
                        if (verses!![i].visibilidade != View.GONE) {
                            for (j in 0 until verseCount) {
                                if (j == i) {
                                    // The current verse gets audiobar 0 and every other verse gets
                                    // 4, so only one bar shows at a time.
                                    verses!![j].audiobar = 0
                                } else {
                                    verses!![j].audiobar = 4
                                }
                            }
                            adapter!!.notifyDataSetChanged()
                            // The view only scrolls when the verse is outside the visible range; a
                            // lookup failure counts as not visible and scrolls anyway.
                            if (!isVerseVisible(i)) {
                                val smoothScroller = object : LinearSmoothScroller(this@NewPlanoTexto) {
                                    override fun B(): Int = -1
                                }
                                smoothScroller.targetPosition = i
                                val layoutManager = findViewById<RecyclerView>(R.id.recyclerView).layoutManager
                                layoutManager!!.startSmoothScroll(smoothScroller)
                            }
                        }
                    }
                    return
                }
            }
        } catch (e: Exception) {
        }
    }

    // Jumps back to the start of the previous verse.
    private fun seekAudio(timings: Array<String>) {
        val target = audioService.getCurrentPosition() * 0.001
        var seekTime = 0.0
        try {
            var found = false
            for (i in timings.indices) {
                if (target < timings[i].toDouble()) {
                    if (i >= 1) {
                        // Index i is the verse being read, so timings[i-2] is where the previous
                        // verse starts. At 15 s with ["5","11","20"], i is 2 and it seeks to 5 s.
                        // During verse 1 it seeks to 0, and during verse 0 it doesn't seek at all.
                        seekTime = if (i == 1) 0.0 else timings[i - 2].toDouble()
                        found = true
                    }
                    break
                }
            }
            // Past the last timing nothing matches and the position is left alone.
            if (found) {
                audioService.seekTo((seekTime * 1000).toInt())
            }
        } catch (e: Exception) {
        }
    }

    // Jumps to the start of the next verse; entries marked "naotem" have no timing.
    private fun seekNextVerse(timings: Array<String>) {
        val target = audioService.getCurrentPosition() * 0.001
        var seekTime = 0.0
        try {
            var found = false
            for (i in timings.indices) {
                if (!timings[i].contentEquals("naotem") && target < timings[i].toDouble()) {
                    // timings[i] is the end of the current verse and the start of the next. At 8 s
                    // with ["5","11","20"] it seeks to 11 s. When the match is the last entry
                    // there is no next verse, so nothing happens.
                    if (i < timings.size - 1) {
                        seekTime = timings[i].toDouble()
                        found = true
                        break
                    }
                    break
                }
            }
            if (found) {
                audioService.seekTo((seekTime * 1000).toInt())
            }
        } catch (e: Exception) {
        }
    }

    private fun isVerseVisible(positionInAdapter: Int): Boolean {
        return try {
            val layoutManager = findViewById<RecyclerView>(R.id.recyclerView).layoutManager as GridLayoutManager
            val firstVisiblePosition = layoutManager.Z1()
            // The visible range is inclusive and its upper end is reduced by 5.
            val lastVisiblePosition = layoutManager.c2() - 5
            firstVisiblePosition <= positionInAdapter && lastVisiblePosition >= positionInAdapter
        } catch (e: Exception) {
            false
        }
    }

    private fun setVerseColor(colorName: String, verseIndex: Int) {
        var resolvedColor = colorName
        if (resolvedColor.contentEquals("transparent")) {
            verses!![verseIndex].cores = "transparent"
            verses!![verseIndex].getBookmarkBack = ThemeHelper.markerBackground(verses!![verseIndex].cores, context)
            verses!![verseIndex].getTextColor = ThemeHelper.markerTextColor(verses!![verseIndex].cores, context, textColorMode)
            // Clearing to "transparent" removes the stored key rather than saving the word. Keys
            // read cores_<book index>_<chapter>_<verse>, so book index 42, chapter 3, verse 16
            // gives cores_42_3_16.
            prefsEditor!!.remove("cores_" + ThemeHelper.bookIndex(bookCode) + "_" + chapter + "_" + verses!![verseIndex].versiculo)
            prefsEditor!!.commit()
        } else {
            verses!![verseIndex].cores = resolvedColor
            verses!![verseIndex].getBookmarkBack = ThemeHelper.markerBackground(verses!![verseIndex].cores, context)
            verses!![verseIndex].getTextColor = ThemeHelper.markerTextColor(verses!![verseIndex].cores, context, textColorMode)
            prefsEditor!!.putString("cores_" + ThemeHelper.bookIndex(bookCode) + "_" + chapter + "_" + verses!![verseIndex].versiculo, resolvedColor)
            prefsEditor!!.commit()
            // Only real colours are logged, and logging failures are ignored so the colour is
            // still applied.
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

    private fun togglePlayback(timings: Array<String>) {
        audioService.getCurrentPosition()
        if (!audioService.isPlaying()) {
            // Both buttons switch to the pause icon before play() is attempted. If play() throws
            // IllegalStateException, the service is paused.
            findViewById<ImageButton>(R.id.exo_play).setImageResource(R.drawable.ic_pause_black_24dp)
            findViewById<ImageButton>(R.id.play).setImageResource(R.drawable.ic_pause_black_24dp)
            try {
                audioService.play()
                playAudioVerses(timings)
            } catch (e: IllegalStateException) {
                audioService.pause()
            }
        } else {
            findViewById<ImageButton>(R.id.exo_play).setImageResource(R.drawable.ic_play_arrow_black_24dp)
            findViewById<ImageButton>(R.id.play).setImageResource(R.drawable.ic_play_arrow_black_24dp)
            audioService.pause()
        }
    }

    companion object {
        fun currentWeek(): Int {
            return getSizeValue()
        }
    }
}
