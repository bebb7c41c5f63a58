package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.vending.billing.IInAppBillingService
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.AudioPlaybackService
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.anotacoes.AnotacoesNew
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.ImagemPlanoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.VideoPlanoActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import app.model.ListItemInfo
import app.model.VerseData
import java.io.File

/**
 * Shows one verse-reading page of a plan. It handles chapter audio, verse notes and paging between
 * plan items.
 */
class NewPlanoTexto : AppCompatActivity() {
    /** Instance of the audio service that handles background playback. */
    lateinit var audioService: AudioPlaybackService

    private var context: Context? = null

    lateinit var bookNames2: Array<String>

    private var isPlaying: Boolean = false

    private var chapter = 1
    /**
     * Zero-based position of this page within the current tab.
     */
    private var chapterIndex: Int = 0
    private var endPage: Int = 0
    private var cachedCount: Int = 0

    private var verseStart = 1
    private var verseIndex: Int = 0
    private var verseCount: Int = 0

    lateinit var colorLayout: LinearLayout

    lateinit var progressBar: ProgressBar
    lateinit var bookMenuItem: MenuItem
    private lateinit var chapterMenuItem: MenuItem
    private lateinit var verseMenuItem: MenuItem

    private var fontScale: Float? = null
    /**
     * Version code used in audio paths and URLs; it defaults to "acf".
     */
    private var versionCode: String? = "acf"
    private var bookCode: String? = null

    private var isDownloading = false
    lateinit var radifMarks: IntArray
    private var verses: List<VerseData>? = null

    private var adLoaded: Boolean = false

    private lateinit var verseKey: String

    private var preferences: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var baseUrl: String? = null
    private var bookNumber: Int? = null
    private var passageTitle: String? = null
    private var listItems: ArrayList<ListItemInfo>? = null
    private var arrayName: String? = null
    private var indexZ: Int = 0

    private var analytics: FirebaseAnalytics? = null

    private lateinit var tabNames: Array<String>

    lateinit var audioPath: String
    lateinit var audioUrl: String

    lateinit var aponotes: Array<String>

    lateinit var chapterIds: Array<Int>

    lateinit var avaButton: FloatingActionButton
    lateinit var fabVolume: FloatingActionButton
    lateinit var fabVideo: FloatingActionButton

    private var billingService: IInAppBillingService? = null
    lateinit var serviceConnection: ServiceConnection

    private lateinit var notesScroll: ScrollView
    private lateinit var notesText: TextView

    /**
     * Starts downloading the chapter's audio file when the network is available,
     * otherwise shows a message.
     */
    private fun checkAndPlayAudio(book: String, capNo: String) {
        val networkavailable = isNetworkAvailable()
        if (networkavailable) {
            baseUrl = "${ThemeHelper.baseUrl()}/audio/"
            // For version "acf", book "gn" and chapter 3 this ends in "/audio/acf/16/gn_3.mp3".
            val url: String =
                baseUrl + "${versionCode.toString()}/16/${bookCode}_${chapter}.mp3"
            Log.d("Pergunta:", url)
            // The download runs off the main thread. Playback of the saved file is handled
            // separately in startAudioPlayback.
            DownloadAudioTask().execute(url)
        } else {
            Log.d("Pergunta", "11")
            val builder = AlertDialog.Builder(context!!)
            builder.j(getString(R.string.isdownload))
            builder.d(false)
            builder.m(getString(R.string.close)) { dialog, _ -> dialog.dismiss() }
            val dialog = builder.create()
            dialog.show()
        }
    }

    private fun startAudioPlayback() {
        try {
            // Any playing track is stopped first, so starting a chapter never overlaps another
            // one.
            if (audioService.isPlaying) {
                audioService.pause()
                audioService.stopPlayback()
                refreshVerses()
            }
            val root = getExternalFilesDir(null)
            // The file is looked up under the app's external files dir. For version "acf", book
            // "gn" and chapter 3 the path ends in "/acf/mp3/gn_3.mp3".
            val path =
                "/" + packageName + "/" + versionCode.toString() + "/mp3/" + bookCode + "_" + chapter + ".mp3"
            val fileYourDirectory = File(root, path)
            if (fileYourDirectory.exists()) {
                val intent = Intent(context, AudioPlaybackService::class.java)
                // The service gets the path relative to the external files dir, not the absolute
                // one.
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
                // The album tag of the file is read only after playback has been requested. An
                // absent tag is skipped.
                val contentAuthor = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
                if (contentAuthor != null) {
                    f2(contentAuthor)
                }
            } else {
                val builder = AlertDialog.Builder(context!!)
                builder.j(getString(R.string.audio_error))
                builder.d(true)
                builder.m(getString(R.string.close)) { dialog, _ -> dialog.dismiss() }
                val dialog = builder.create()
                dialog.show()
            }
        } catch (e: Exception) {
        }

    }

    private fun showControls(s: Int) {
        if (colorLayout.visibility == View.GONE) {
            colorLayout.visibility = View.VISIBLE
            // The notes panel applies only to the "apostolica" version. s must be a valid index
            // into aponotes.
            if (versionCode!!.contentEquals("apostolica") && aponotes[s] != null)
                notesScroll.visibility = View.VISIBLE
        }
        if (fabVolume.visibility == View.VISIBLE) {
            // Hidden buttons also stop taking clicks, so invisible controls cannot be triggered.
            fabVolume.l()
            fabVolume.isClickable = false
        }
        if (avaButton.visibility == View.VISIBLE) {
            avaButton.l()
            avaButton.isClickable = false
        }
        updateVideoButton(false)
    }

    private fun goToPreviousPage() {
        chapterIndex -= 1
        // Before the first page nothing is started and the activity stays open.
        if (chapterIndex < 0) {
        } else {
            val intent: Intent
            if (listItems != null) {
                // The target activity is chosen by the next item's namecod. Unknown types fall
                // back to this activity.
                when (listItems!![chapterIndex]?.namecod) {
                    "texto" -> intent = Intent(this@NewPlanoTexto, DevPlanoTextoActivity::class.java)
                    "versiculo" -> intent = Intent(this@NewPlanoTexto, NewPlanoTexto::class.java)
                    "video" -> intent = Intent(this@NewPlanoTexto, VideoPlanoActivity::class.java)
                    "imagem" -> intent = Intent(this@NewPlanoTexto, ImagemPlanoActivity::class.java)
                    else -> intent = Intent(this@NewPlanoTexto, NewPlanoTexto::class.java)
                }
                // The whole list is forwarded so the next page sees the same plan items.
                intent.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, listItems)
            } else {
                intent = Intent(this@NewPlanoTexto, NewPlanoTexto::class.java)
            }
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_CODE, arrayName)
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_TAB_POSITION, indexZ)
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PAGE_POSITION, chapterIndex)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            // Each page replaces the previous one, so paging never builds up a back stack.
            finish()
        }
    }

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
        // The large player panel is shown while the small previous, play and next buttons stay
        // hidden.
        panel.visibility = View.VISIBLE
        audioBTN.visibility = View.VISIBLE
        audioTXT.visibility = View.VISIBLE
        audioIMG.visibility = View.VISIBLE
        audioVER.visibility = View.VISIBLE
        prevButton.visibility = View.GONE
        pausePlayButton.visibility = View.GONE
        nextButton.visibility = View.GONE
        if (avaButton.visibility == View.VISIBLE) avaButton.l()
        if (fabVolume.visibility == View.VISIBLE) fabVolume.l()
        updateVideoButton(false)
    }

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
        // Closing hides the panel and brings the floating buttons and the video button back.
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
        if (avaButton.visibility == View.VISIBLE) avaButton.t()
        if (fabVolume.visibility == View.VISIBLE) fabVolume.t()
        updateVideoButton(true)
    }

    private fun goToNextPage() {
        Log.v("Plano: Salvar ", "${arrayName}_${indexZ}_$chapterIndex")
        // The page is marked as read before the index moves, so the key names the page being left.
        // For arrayName "plano1", indexZ 2 and chapterIndex 3 the key is "plano1_2_3". commit()
        // writes synchronously, so the flag is stored before finish().
        prefsEditor!!.putBoolean("${arrayName}_${indexZ}_$chapterIndex", true)
        prefsEditor!!.commit()
        chapterIndex += 1
        // endPage is an exclusive bound on chapterIndex, so reaching it means the current page was
        // the last one.
        if (chapterIndex >= endPage) {
            if (listItems != null) {
                cachedCount = cachedCount
            } else {
                // Without a passed list, the tab count comes from the string-array resource named
                // by arrayName. cachedCount holds the last tab index, so an array of 7 entries
                // gives 6.
                val imagens = resources.obtainTypedArray(resources.getIdentifier(arrayName, "array", packageName))
                cachedCount = imagens.length() - 1
            }
            Log.v("Plano: Total ", "$cachedCount Tab:Position: $indexZ")
            // Only finishing the last page of the last tab cancels the plan's notification.
            if (indexZ == cachedCount) {
                arrayName?.let { cancelNotification(it, "", "", false) }
            }
            // Undoes the increment so chapterIndex still points at the page that was shown.
            chapterIndex -= 1
            finish()
        } else {
            val intent: Intent
            if (listItems != null) {
                when (listItems!![chapterIndex]?.namecod) {
                    "texto" -> intent = Intent(this@NewPlanoTexto, DevPlanoTextoActivity::class.java)
                    "versiculo" -> intent = Intent(this@NewPlanoTexto, NewPlanoTexto::class.java)
                    "video" -> intent = Intent(this@NewPlanoTexto, VideoPlanoActivity::class.java)
                    "imagem" -> intent = Intent(this@NewPlanoTexto, ImagemPlanoActivity::class.java)
                    else -> intent = Intent(this@NewPlanoTexto, NewPlanoTexto::class.java)
                }
                intent.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, listItems)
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

    private fun openNotes() {
        var noti = ""
        var vs = ""
        var firstVerse = ""
        var int = 0
        verseKey = ""
        // radifMarks has one entry per verse, and 1 marks a selected verse. Numbers are 1-based,
        // so marks at indices 2, 3 and 5 give vs "3-6": the first selected verse, then the last.
        for (i in 0 until verseCount) {
            if (radifMarks[i] == 1) {
                if (int == 0) {
                    int = 1
                    vs += (i + 1).toString()
                    firstVerse = vs
                } else {
                    vs = firstVerse + "-" + (i + 1)
                }
                // noti and verseKey are overwritten on each pass, so they end up describing the
                // last selected verse.
                val stringnoti = verses!![i].noti
                val fromhtml = Html.fromHtml(stringnoti)
                noti = fromhtml.trim().toString()
                val delimiter = " "
                val stringSplit =
                    noti.split(delimiter.toRegex()).dropLastWhile { it.isEmpty() }
                val stringSplitImplode = stringSplit.toTypedArray()
                // verseKey is the first space-separated word of that verse's plain text.
                verseKey = stringSplitImplode[0]
                // Analytics failures are ignored so they never stop the notes screen from opening.
                try {
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, bookCode + "_" + chapter + "_" + verseKey)
                    bundle.putString("versionsid", versionCode)
                    analytics!!.logEvent("notes", bundle)
                } catch (e: Exception) {
                }
            }
        }
        // Saved notes are keyed by book index, chapter and verseKey. An empty string means there
        // is no note yet.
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
        // The notes result comes back with REQUEST_CODE.
        startActivityForResult(intent, REQUEST_CODE)

    }

    companion object {

        val REQUEST_CODE = 0
    }
}
