package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.Manifest
import android.app.backup.BackupManager
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.AudioPlaybackService
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.adapter.VerseCardAdapter
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy.NivBuyFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import app.model.VerseData
import java.io.File

class NewPlanoTexto : AppCompatActivity() {
    private var chapterIndex = 0
    lateinit var hscrollcores: LinearLayout
    lateinit var noti: Array<String?>
    lateinit var verseNumbers: Array<Int?>
    lateinit var notc: Array<Int?>
    lateinit var radif: IntArray
    private var context: Context? = null
    private var isReady = false
    private var prefs: SharedPreferences? = null
    private var minieditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var verseList: ArrayList<String>? = null
    private var container: ViewGroup? = null
    private var optionsItem: MenuItem? = null
    private var actionItem: MenuItem? = null
    private var cursor: Cursor? = null
    lateinit var livros: Array<String>
    lateinit var fabava: FloatingActionButton
    lateinit var fabvol: FloatingActionButton
    private var depoix: String? = null
    private lateinit var scrollnotas: ScrollView
    private var coresText: String? = null
    lateinit var mService: AudioPlaybackService
    private var headerText: String? = null
    private var subText: String? = null
    lateinit var shareTitle: String
    private var backColor: Int? = null
    lateinit var shareText: String
    private var verseCount = 0
    lateinit var facebookCallback: com.facebook.CallbackManager
    lateinit var facebookShare: com.facebook.share.widget.ShareDialog
    private var firstPosition: Int? = null
    private var lastPosition: Int? = null
    private var currentPosition: Int? = null
    private var analytics: FirebaseAnalytics? = null
    private var verses: List<VerseData>? = null
    private var verseIndex = 0
    private var adapter: VerseCardAdapter? = null
    private var scrollOffset: Int? = null
    private var nivPurchased: Boolean? = null
    private var versionCode: String? = "acf"
    private var chapIn = 1
    private var audioStart = 1
    private var verseStart = 1
    private var selectedText: String? = null

    private fun startAudio(removeAudioOption: Boolean) {
        // When the player is already playing, this only toggles the player bar and returns. If
        // mService is not yet initialized, the access throws, the exception is swallowed, and a
        // new playback or download starts.
        if (removeAudioOption) {
            try {
                if (mService.isPlaying) {
                    val audioController = findViewById<LinearLayout>(R.id.playeraudio).visibility
                    if (audioController == View.VISIBLE) {
                        hideAudioPlayer()
                    } else {
                        Log.v("Marcel", "Entrei aqui no true")
                        showAudioPlayer()
                    }
                    return
                }
            } catch (ex: Exception) {
            }
        }
        try {

            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "" + depoix + "_" + chapIn)
            params.putString("versionsid", versionCode)
            analytics!!.logEvent("audioverse", params)

        } catch (ex: Exception) {

        }
        // The full chapter text is built only for the toggle path and is passed along to the
        // download.
        var YYouVersionNoti = ""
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
        // Below API 23 storage permission comes with install, so a request is made only on 23 and
        // above.
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= 23) {
            requestStoragePermission()
        } else {
            // Storage permission is already available.
            Log.i(TAG, "STORAGE permission has already been granted. Displaying Storage preview.")
            Log.i(TAG, "" + versionCode + " " + depoix + " " + nivPurchased)

            //CHECAR NIV COMPRADO
            if (versionCode!!.contentEquals("niv")) {
                if (!depoix!!.contentEquals("01O")) {
                    // Chapters of "01O" and "40N" play without purchase. Only an explicit false
                    // blocks the others, so a null nivPurchased lets playback go ahead.
                    if (!depoix!!.contentEquals("40N") && nivPurchased == false) {
                        val dialog = AlertDialog.Builder(this)
                        dialog.setMessage(getString(R.string.nivbuydialogtext))
                        dialog.setTitle(getString(R.string.nivbuydialogtitle))
                        dialog.setCancelable(true)
                        dialog.setPositiveButton(getString(R.string.nivbuydialogviewprice),
                                DialogInterface.OnClickListener { dialog, which ->
                                    val fragtrans = supportFragmentManager.beginTransaction()
                                    fragtrans.setCustomAnimations(R.anim.bottom_up,R.anim.bottom_down)
                                    val nivBuyFragment: NivBuyFragment = NivBuyFragment()
                                    // container must be set before the positive button is pressed,
                                    // or this throws inside the click handler.
                                    fragtrans.replace(container!!.id, nivBuyFragment )
                                    fragtrans.addToBackStack(null)
                                    fragtrans.commit()
                                })

                        dialog.setNegativeButton(getString(R.string.cancel),
                                DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })

                        dialog.show()
                        // The selection is cleared even when the purchase dialog stops playback.
                        hideControls()
                        refreshVerses()
                        return
                    }
                }
            }
            Log.i(TAG, "Audio comprado")
            // With versionCode "acf", depoix "40N" and chapIn 3, this resolves to <external
            // files>/<packageName>/acf/mp3/40N_3.mp3.
            val file = File(getExternalFilesDir(null),
                    "/" + packageName + "/" + versionCode + "/mp3/" + depoix + "_" + chapIn + ".mp3")
            if (file.exists() == true) {
                showAudioSnackbar()

                playDownloadedAudio()
            } else {
                downloadAudio(versionCode, YYouVersionNoti)
            }
        }

        hideControls()
        refreshVerses()
    }

    private fun saveBookmark() {
        // This records which keys this call wrote, so undo removes exactly those. verseCount must
        // not exceed radif.size.
        val booktoback = IntArray(radif.size)
        var minibook = 0
        while (minibook < verseCount) {
            booktoback[minibook] = 0
            if (radif[minibook] == 1) {

                val lformat = Html.fromHtml(verses!![minibook].noti).toString()
                // The bookmark key uses the verse label at the start of the text
                val words = lformat.trim().split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // The key uses the part of the first word before "-". For "12-13 In the beginning"
                // the label is "12", giving "bookmark_<book index>_<chapter>_12". Verse text must
                // not be empty, since words[0] needs at least one word.
                val bookmarkLabel = words[0].trim().split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val minidurr = livros[ThemeHelper.Index(depoix)] + " " + chapIn + ": " + lformat

                minieditor!!.putString("bookmark_" + ThemeHelper.Index(depoix) + "_" + chapIn + "_" + bookmarkLabel[0], minidurr)
                // commit() writes synchronously, so the backup requested next sees the new
                // bookmark.
                minieditor!!.commit()
                backupManager!!.dataChanged()
                booktoback[minibook] = 1


                try { // Log the bookmarked verse
                    val params = Bundle()
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, "" + depoix + "_" + chapIn + "_" + bookmarkLabel[0])
                    params.putString("versionsid", versionCode)
                    analytics!!.logEvent("bookmark", params)
                } catch (ex: Exception) {
                }
            }
            minibook++
        }

        val longSnackbar = Snackbar.make(findViewById<CoordinatorLayout>(R.id.coordinator), getString(R.string.bookmarkm), Snackbar.LENGTH_LONG)
        longSnackbar.b0(-1)
        // add a click action
        longSnackbar.setAction(getString(R.string.undo),object : View.OnClickListener{override fun onClick(view: View){
            //////////UNDO

                for (minibook in 0 until getLastVerse()) {
                    if (booktoback[minibook] == 1) {
                        val lformat = Html.fromHtml(verses!![minibook].noti).toString()
                        val words = lformat.trim().split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val bookmarkLabel = words[0].trim().split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        minieditor!!
                                .remove("bookmark_" + ThemeHelper.Index(getTranslationCode()) + "_" + getChapter() + "_" + bookmarkLabel[0])
                        minieditor!!.commit()
                        backupManager!!.dataChanged()
                        booktoback[minibook] = 0
                    }
                }
            }})
        longSnackbar.show()
        hideControls()
        refreshVerses()
    }

    private fun refreshVerses() {
        try {
            for (minibook in 0 until verseCount) {
                // radif marks selected verses. Each one is reset to 0 below, so one refresh clears
                // the selection.
                if (radif[minibook] == 1) {
                    if (versionCode!!.contentEquals("niv")) {
                        // For NIV, stored text is copied back only where notc is positive.
                        if (notc[minibook]!! > 0) {
                            verses!![minibook].noti = noti[minibook]
                            verses!![minibook].notiHTML = HtmlCompat.fromHtml(noti[minibook].toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
                        }
                    }
                    // Colour keys use the 1-based verse number, unlike bookmark keys, which use
                    // the verse label. A missing colour reads as an empty string.
                    coresText = prefs!!.getString("cores_" + ThemeHelper.Index(depoix) + "_" + chapIn + "_" + (minibook + 1), "")
                    verses!![minibook].cores = coresText
                    verses!![minibook].getBookmarkBack = ThemeHelper.backgroundColorFor(verses!![minibook].cores,context)
                    verses!![minibook].getTextColor = ThemeHelper.textColorFor(verses!![minibook].cores,context,backColor)

                    // Only verses inside the audio range show the audio bar
                    if (audioStart - 1 <= minibook && verseStart > minibook) {
                        verses!![minibook].audiobar = 0
                    } else {
                        verses!![minibook].audiobar = 4
                    }
                    radif[minibook] = 0
                }
            }
            // Any exception above skips this notify and leaves later verses still marked in radif.
            adapter!!.notifyDataSetChanged()
        } catch (ex: Exception) {
        }
        // This is a separate try, so the controls are restored even if the verse update failed.
        try { //COLOR BAR INVISIBLE
            if (hscrollcores.visibility == View.VISIBLE) {
                hscrollcores.visibility = View.GONE
                if (versionCode!!.contentEquals("apostolica")) {
                    scrollnotas.visibility = View.GONE
                }
            }
            // This runs right after the colour bar is hidden above, so the buttons come back in
            // the same call. They come back only while the audio player is also gone.
            if (hscrollcores.visibility == View.GONE) {
                if (findViewById<LinearLayout>(R.id.playeraudio).visibility == View.GONE) {
                    if (fabvol.visibility == View.GONE) {
                        fabvol.show()
                        fabvol.isClickable = true
                    }
                    if (fabava.visibility == View.GONE) {
                        fabava.show()
                        fabava.isClickable = true
                    }
                    updateVideoButton(true)
                }
            }
            // Chapter index 0 keeps fabvol hidden even though it was just shown above.
            if (chapterIndex == 0) {
                fabvol.hide()
            }
            invalidateOptionsMenu()
        } catch (ex: Exception) {
        }
    }

    companion object {
        private val TAG = NewPlanoTexto::class.java.simpleName
        /**
         * week lives in the companion, so every instance of this screen shares it.
         */
        private var week = 0
        fun currentWeek(): Int {
            return week
        }
    }
}
