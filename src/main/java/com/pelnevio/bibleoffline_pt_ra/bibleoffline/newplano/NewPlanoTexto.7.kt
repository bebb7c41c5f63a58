package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.database.Cursor
import android.os.Build
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import app.bible.offline.data.db.helper.ApostolicaDatabaseHelper
import app.bible.offline.data.db.helper.BibleDatabaseHelper
import app.model.ColorOption
import app.model.ListItemInfo
import app.model.VerseData
import com.android.vending.billing.IInAppBillingService
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.AudioPlaybackService
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.adapter.BookmarkAdapter
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.FileInputStream
import java.util.Calendar
import org.json.JSONArray

class NewPlanoTexto : AppCompatActivity() {
    private var cachedCount = 0
    lateinit var notiTexts: Array<String?>
    lateinit var noteTexts: Array<String?>
    lateinit var verseIds: Array<Int?>
    lateinit var aponotes: Array<String?>
    lateinit var noteCounts: Array<Int?>
    lateinit var chapterNumbers: Array<Int?>
    lateinit var radifMarks: IntArray
    private var adView: AdView? = null
    private var context: Context? = null
    private var adLoaded = false
    private var preferences: SharedPreferences? = null
    var accentColor = 0
        private set
    private var bookmarks: ArrayList<ListItemInfo>? = null
    private var coreNames: List<String>? = null
    private var bookNames: ArrayList<String>? = null
    private var menuItem: MenuItem? = null
    var verseCursor: Cursor? = null
    var chapterCursor: Cursor? = null
    private var apoEnabled: Boolean? = null
    var bibleDatabase: BibleDatabaseHelper? = null
    var apostolicaDatabase: ApostolicaDatabaseHelper? = null
    private var bookCode: String? = null
    private lateinit var notesScroll: ScrollView
    private var coresText: String? = null
    private lateinit var notesText: TextView
    lateinit var audioService: AudioPlaybackService
    private var chapterLabel: String? = null
    var audioPlaying = false
    private var themeMode: Int? = null
    var verseCount = 0
    private var billingService: IInAppBillingService? = null
    lateinit var serviceConnection: ServiceConnection
    var bookNumber: Int? = null
    var isDownloading = false
        private set
    private var verses: List<VerseData>? = null
    private var adapter: BookmarkAdapter? = null
    private var selectedVerse: Int? = null
    var hasSelection = false
        private set
    private var nivPurchased: Boolean? = null
    var bannerRect = false
        private set
    var arrayName: String? = null
        private set
    private var showComments: Boolean? = null
    private var lastPosition = 0
    var versionCode = "acf"
    var chapter = 1
        private set
    private var verseStart = 1
    private var coreButtons = ArrayList<ColorOption?>()
    private val clickListener: View.OnClickListener

    /**
     * Requests read access to external storage, showing a rationale snackbar first when the system
     * asks for one.
     */
    private fun requestStoragePermission() {
        Log.i(
            TAG,
            "STORAGE permission has NOT been granted. Requesting permission."
        )
        try {
            val shouldProvideRationale: Boolean
            shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            if (shouldProvideRationale) {
                Log.i(
                    TAG,
                    "Displaying Storage permission rationale to provide additional context."
                )
                // -2 is Snackbar.LENGTH_INDEFINITE, so the rationale stays until the user acts.
                val snackbar = Snackbar.make(findViewById<CoordinatorLayout>(R.id.coordinatorLayout), R.string.permission_storage_rationale, -2)
                snackbar.b0(-1)
                snackbar.setAction(R.string.changelog_ok_button,
                    object : View.OnClickListener {


                        override fun onClick(view: View) {
                            try {
                                // Runtime permission requests exist only from API 23; earlier
                                // versions grant at install time.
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
                snackbar.N()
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
     * Cancels the alarm for one reading plan; the title, image and flag do not affect which alarm
     * is matched.
     */
    protected fun cancelNotification(cod_Plano: String, titPlano: String?, imgUri: String?, vezes: Boolean) {

        Calendar.getInstance()
        // The hash of the plan code is the PendingIntent request code; cancel only matches if
        // scheduling used the same code and an Intent for the same receiver class, since extras
        // are ignored when intents are compared.
        val notId = cod_Plano.hashCode()

        val notification = Intent(getApplicationContext(), Notification_Plano_Receiver::class.java)
        notification.putExtra("notId", notId)
        notification.putExtra("titPlano", titPlano)
        notification.putExtra("imgPlano", imgUri)
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent for this code and replaces its
        // extras, so the lookup gives the same object the alarm holds.
        val pendingInt = PendingIntent.getBroadcast(
            getApplicationContext(),
            notId, notification,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingInt)
    }

    private fun onSeekBarChanged(view: View?) {
        // Seeking is applied only while audio is playing; moves made while paused are dropped.
        if (audioService.isPlaying()) {
            val sb = view as SeekBar
            audioService.seekTo(sb.progress)
        }
    }

    fun updateAccentColor() {
        // context must be set before this is called, or the !! throws.
        accentColor = ThemeHelper.attrColor(context!!, com.google.ads.mediation.inmobi.R.attr.colorAccent)
    }

    // Toggles the selection of the verse at the given position and refreshes notes and colors.
    private fun toggleVerseSelection(position: Int) {
        Log.d("Pergunta", "Cheguei no inicio 0")
        try {
            Log.d("Pergunta", "Cheguei no inicio")
            invalidateOptionsMenu()
            // Positions beyond verseCount change no marks, but the list is still refreshed and the
            // selection rechecked.
            if (position <= verseCount) {
                // A mark of 1 means the verse is selected; this branch deselects it and restores
                // its saved color.
                if (radifMarks[position] == 1) {
                    // For "niv", a deselected verse shows notiTexts and a selected one shows
                    // noteTexts, only when it has notes.
                    if (versionCode.contentEquals("niv")) {
                        if (noteCounts[position]!! > 0) {
                            verses!![position].noti = notiTexts[position]
                            verses!![position].notiHTML = HtmlCompat.fromHtml(notiTexts[position].toString(), 0)
                        }
                    }
                    // The key uses the 1-based verse number, so position 4 in chapter 3 reads
                    // "cores_<book key>_3_5".
                    coresText = preferences!!.getString(
                        "cores_" + ThemeHelper.bookIndex(bookCode) + "_" + chapter + "_" + (position + 1), ""
                    )
                    verses!![position].cores = coresText
                    verses!![position].getBookmarkBack = ThemeHelper.markerBackground(coresText, context)
                    verses!![position].getTextColor = ThemeHelper.markerTextColor(coresText, context, themeMode)
                    radifMarks[position] = 0
                } else {
                    radifMarks[position] = 1
                    if (versionCode.contentEquals("niv")) {
                        if (noteCounts[position]!! > 0) {
                            verses!![position].noti = noteTexts[position]
                            verses!![position].notiHTML = HtmlCompat.fromHtml(noteTexts[position].toString(), 0)
                        }
                    }
                    if (versionCode.contentEquals("apostolica")) {
                        // Without notes access the purchase prompt is shown instead of the note.
                        if (ThemeHelper.isBookUnlocked(bookCode, apoEnabled)) {
                            notesText.text = aponotes[position]
                        } else {
                            notesText.text = getString(R.string.apobuydialogtext) + "\n"
                        }
                        notesScroll.scrollTo(0, 0)
                        // The panel is hidden only when the verse has no note; it is not made
                        // visible again here.
                        if (aponotes[position] == null) {
                            notesScroll.visibility = View.INVISIBLE
                        }
                    }
                    markVerseSelected(position)
                    coresText = preferences!!.getString(
                        "cores_" + ThemeHelper.bookIndex(bookCode) + "_" + chapter + "_" + (position + 1), ""
                    )
                    // Mark the color button that matches the verse's saved color
                    for (i in 0 until coreButtons.size) {
                        val button = coreButtons[i]
                        if (button != null) {
                            // A color button is selected when its color equals the background of
                            // the verse's saved color.
                            button.selButton = coreButtons[i]?.intCor == ThemeHelper.markerBackground(coresText, this)
                        }
                    }
                    findViewById<RecyclerView>(R.id.recyclerViewCores).adapter?.notifyDataSetChanged()
                    // "cinza" is only the on-screen selection highlight; the saved color stays in
                    // preferences and is restored on deselect.
                    verses!![position].cores = "cinza"
                    verses!![position].getBookmarkBack = ThemeHelper.markerBackground(verses!![position].cores, context)
                    verses!![position].getTextColor = ThemeHelper.markerTextColor(verses!![position].cores, context, themeMode)
                }
            }
            adapter!!.notifyDataSetChanged()
            var anySelected = false
            // The controls are hidden once no verse is selected.
            for (i in 0 until verseCount) {
                if (radifMarks[i] == 1) {
                    anySelected = true
                }
            }
            if (!anySelected) {
                hideControls()
            }
            Log.d("Pergunta", "Cheguei no final")
        } catch (e: Exception) {
            Log.d("Pergunta", "Error pos = " + e.localizedMessage)
        }
    }


    /**
     * Reads the notes file named after bookCode from the unzipped notes folder and fills aponotes
     * for the current chapter.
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
                // Only entries for the current chapter are kept. A value that fails to parse stops
                // the loop, but textoapo is already set, so the entries gathered before it are
                // still used.
                if (jsonObj.getJSONObject(i).getString("cap").toInt() == this.chapter) {

                    vet.add(jsonObj.getJSONObject(i).getString("veri").toInt())
                    vef.add(jsonObj.getJSONObject(i).getString("verf").toInt())
                    tex.add(jsonObj.getJSONObject(i).getString("texto"))
                }
            }



        } catch (ex: Exception) {


            Log.v("Pergunta Apo:", ex.localizedMessage)



        }
        // Sized to the chapter's verse count; index j holds the notes for verse j + 1. Every entry
        // stays null if the file could not be read.
        aponotes = arrayOfNulls(verseCursor!!.count)

        for (j in 0 until verseCursor!!.count) {

            if (textoapo != null) {
                for (n in 0 until vet.size) {
                    // A note whose start and end verse are equal is labelled "v : text"; otherwise
                    // "start-end : text" is attached to every verse in the range.
                    if (vef[n] == vet[n]) {

                        if ((j + 1) == vet[n]) {
                            if (aponotes[j] == null)

                                // Later notes are prepended. A note for verse 3 followed by a 2-4
                                // note gives verse 3 "2-4 : …" above "3 : …".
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



    companion object {
        private val TAG = NewPlanoTexto::class.java
            .simpleName
        /**
         * Identifies the storage permission result among other permission requests.
         */
        private val storagePermissionRequestCode = 14

        fun getRequestCode(): Int {
            return requestCode
        }
    }
}
