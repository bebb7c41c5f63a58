package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.os.AsyncTask
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.NoteFormatter
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.google.android.gms.ads.AdView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.bible.offline.data.db.helper.ApostolicaDatabaseHelper
import app.bible.offline.data.db.helper.BibleDatabaseHelper
import app.model.ListItemInfo
import app.model.VerseData
import java.io.IOException

class NewPlanoTexto : AppCompatActivity() {
    companion object Companion {
        fun sizeValue(): Int {
            return getSizeValue()
        }
    }

    private var context: Context? = null
    private var coresText: String? = null
    private var bookCode: String? = null
    private var verseKey: String? = null
    private var savedNumber: Int? = null
    private var savedFlag: Boolean? = null
    private var bookNumber: Int? = null
    private var verseCursor: Cursor? = null
    private var bookmarks: ArrayList<ListItemInfo>? = null
    private var menuItem: MenuItem? = null
    private var accentColor: Int = 0
    private var fontType: Int = 0
    lateinit var commentFlags: Array<Int?>
    private var adView: AdView? = null
    private var verseIndex: Int = 0
    private var verseStart: Int = 1
    private var fontSize: Float? = null
    private var adLoaded: Boolean = false
    private val audioServiceConnection: AudioServiceConnection = AudioServiceConnection()

    /**
     * Opens the Bible database, loads the current chapter and builds the verse items of the plan screen.
     */
    inner class LoadBibleTask : AsyncTask<Void, Void, String>() {

        override fun doInBackground(vararg params: Void): String {
            // HTML numeric entity used as the visible note marker in rendered verse text.
            var notetextoC = "&#128172;"
            Log.v(defaultUrl, "CarregaBanco doInBackground")
            try {
                Log.v(defaultUrl, "onCreateView 1 Antes DB")
                // The two languages use different helpers. Create and open failures are ignored
                // for apostolica; for the other languages they are thrown and end up in the outer
                // catch.
                if (getLingua()!! == "apostolica") {
                    setCoresRepository(ApostolicaDatabaseHelper(context))
                    try {
                        myDbHelperAPO!!.createDatabase()
                    } catch (ioe: IOException) {
                    }
                    try {
                        myDbHelperAPO!!.openDatabase()
                    } catch (sqle: SQLException) {
                    }
                } else {
                    setNotesRepository(BibleDatabaseHelper(context))
                    try {
                        myDbHelper!!.createDatabase()
                    } catch (ioe: IOException) {
                        throw Error("Unable to create database")
                    }
                    try {
                        myDbHelper!!.openDatabase()
                    } catch (sqle: SQLException) {
                        throw sqle
                    }
                }
                setTranslationCode(getPreferences(this@NewPlanoTexto)?.getString("versaob", getString(R.string.versaob)).toString())
                Log.v(defaultUrl, "lingua: " + getLingua()!!)
                try {
                    val db = if (getLingua() == "apostolica") {
                        myDbHelperAPO!!.getWritableDatabase()
                    } else {
                        myDbHelper!!.getWritableDatabase()
                    }

                    // Only ntlh and msgpt select the fifth column "rver". The getString(4) read
                    // further down runs only for those same two languages, so the two conditions
                    // must change together.
                    if (getLingua() == "ntlh" || getLingua() == "msgpt") {
                        setVerseCursor(db.query(
                                "bible", arrayOf(
                                "livro",
                                "capitulo", "versiculo", "texto", "rver"
                        ), "livro = ? and capitulo = ?", arrayOf(getLivro().toString(), chapter.toString()), null, null, null
                        ))
                    } else {
                        setVerseCursor(db.query(
                                "bible", arrayOf(
                                "livro",
                                "capitulo", "versiculo", "texto"
                        ), "livro = ? and capitulo = ?", arrayOf(getLivro().toString(), chapter.toString()), null, null, null
                        ))
                    }

                    // Grouping by capitulo leaves one row per chapter, so the count is the number
                    // of chapters. getBookIndex() is taken as 1-based here, which is why the code
                    // is looked up at index minus one.
                    val cv = db.query(
                            "bible", arrayOf(
                            "livro",
                            "capitulo", "versiculo", "texto"
                    ), "livro = ? group by capitulo", arrayOf(ThemeHelper.bookCode(getBookIndex()!! - 1).toString()), null, null, null
                    )
                    setChapterNumber(cv.getCount())
                    // The same chapter count, but for the book currently shown.
                    val ct = db.query(
                            "bible", arrayOf(
                            "livro",
                            "capitulo", "versiculo", "texto"
                    ), "livro = ? group by capitulo", arrayOf(getLivro().toString()), null, null, null
                    )
                    setThemeMode(ct.getCount())
                    cv.close()
                    ct.close()
                    setHasTitulos(false)

                    // Looks in sqlite_master for a "titulos" table. Its presence decides whether
                    // titles come from that table or from the zapa entries below.
                    val cursorTest = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'titulos'", null)
                    if (cursorTest != null) {
                        if (cursorTest.getCount() > 0) {
                            cursorTest.close()
                            setHasTitulos(true)
                        }
                        cursorTest.close()
                    }
                    // When the titles table exists, its rows for this chapter are loaded.
                    // Otherwise, the listed languages get their formatted notes from
                    // "livro@capitulo@" with mode "3".
                    when (hasTitulos()!!) {
                        true -> {
                            setCoreCursor(db.query(
                                    "titulos", arrayOf(
                                    "livro",
                                    "capitulo", "versiculo", "texto", "textoadd"
                            ), "livro = ? and capitulo = ?", arrayOf(getLivro().toString(), chapter.toString()), null, null, null
                            ))
                        }
                        else -> if (getLingua() == "acf"
                                || getLingua() == "portuguese"
                                || getLingua()!! == "kja"
                                || getLingua()!! == "ptrecebida"
                                || getLingua()!! == "ptantiga"
                                || getLingua()!!.contains("sqlite")
                                || getLingua()!!.contains("ntlh")
                                || getLingua()!!.contains("nvipt")
                                || getLingua()!!.contains("nvt")
                                || getLingua()!!.contains("arc")
                        ) {
                            setFormattedNotes(NoteFormatter.format(
                                            context!!,
                                            getLivro() + "@" + chapter + "@", "3"
                                    )
                            )
                        }
                    }
                } catch (sqle: SQLException) {
                    // The database could not be read: copy it again before giving up
                    try {
                        if (getLingua()!! == "apostolica") {
                            myDbHelperAPO!!.restoreDatabase()
                        } else {
                            myDbHelper!!.restoreDatabase()
                        }
                    } catch (ioe: IOException) {
                    }
                    throw sqle
                }

                // Clamps the plan start to 1 when it is below 1 or past the row count. For
                // example, with 30 rows, 0 and 45 both become 1 and 12 stays 12.
                if (getPlanCount() >= 1) {
                    if (getPlanCount() > Query!!.getCount()) {
                        setPlanCount(1)
                    }
                } else {
                    setPlanCount(1)
                }

                // These four arrays are sized to the row count and indexed by row position in the
                // loops below. They must be set before those loops, or every indexed write fails.
                setNotes(arrayOfNulls<String?>(Query!!.getCount()))
                setNotiTexts(arrayOfNulls<String?>(Query!!.getCount()))
                setVerseMarks(IntArray(Query!!.getCount()))
                setNoteCounts(arrayOfNulls<Int?>(Query!!.getCount()))
                stopPlayback(this@NewPlanoTexto)
            } catch (e: Exception) {
                Log.v(defaultUrl, "VER 34 " + e.localizedMessage)
            }

            // This runs even if the block above failed, since that block only logs. Any exception
            // here stops adding items and is only logged.
            try {
                if (getLingua()!! == "niv") {
                    var contx = 0
                    val ncx = Query!!.getCount()
                    while (contx < ncx) {
                        Query!!.moveToPosition(contx)
                        val texto = Query!!.getString(3)
                        val noti =
                            texto.split("<n>".toRegex()).toTypedArray()
                        // Splitting on "<n>" gives one more piece than there are markers, so the
                        // count is pieces minus one. For example, "a<n>x</n>b<n>y</n>" splits into
                        // 3 pieces, which is 2 notes, and text with no marker gives 0.
                        getNoteCounts()[contx] = noti.size - 1
                        contx++
                    }
                }
                var pos = 0
                val nz = Query!!.getCount()
                while (pos < nz) {
                    getVerseMarks()[pos] = 0

                    Query!!.moveToPosition(pos)
                    val ori = VerseData()
                    ori.versiculo = Query!!.getString(2)
                    ori.texto = Query!!.getString(3)
                    ori.textoHTML = HtmlCompat.fromHtml(ori.texto, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    ori.tyfontes = getTypefaces()[getFontIndex()]
                    ori.modo = getDisplayMode()
                    // Rows before the plan start and from getOrientation() on get audiobar 4, the
                    // rest 0. For example, with getPlanCount() 3 and getOrientation() 10, rows 0
                    // and 1 get 4, rows 2 to 9 get 0, and rows 10 and up get 4 again.
                    ori.audiobar =
                        if (getPlanCount() - 1 > pos || getOrientation() <= pos) 4 else 0
                    ori.fonte = getTextSize()
                    ori.cap = chapter
                    ori.livro = getLivro()
                    ori.linguaBan = getLingua()
                    ori.visibilidade = 0
                    // The per-verse key has the form "cores_<book>_<chapter>_<verse>", for example
                    // "cores_43_3_16". A verse with no saved value gets the empty string.
                    ori.cores = getPreferences(this@NewPlanoTexto)!!.getString(
                            "cores_" + ThemeHelper.bookIndex(
                                    getLivro()
                            ) + "_" + chapter + "_" + Query!!
                                    .getString(2), ""
                    )
                    // Uses the same key scheme with the "anotacoes_" prefix.
                    ori.anotacoes = getPreferences(this@NewPlanoTexto)!!.getString(
                            "anotacoes_" + ThemeHelper.bookIndex(
                                    getLivro()
                            ) + "_" + chapter + "_" + Query!!
                                    .getString(2), ""
                    )
                    if (getLingua() == "niv") {
                        val texto = Query!!.getString(3)
                        val noti =
                            texto.split("<n>".toRegex()).toTypedArray()
                        getNoteCounts()[pos] = noti.size - 1
                        ori.notc = getNoteCounts()[pos]
                        getNotes()[pos] =
                                "<b>" + Query!!.getString(2) + ".</b> " + Query!!.getString(3)
                                        .replace("\ufffd", "à").replace("{~}", "")
                                    .replace("<n>".toRegex(), "<b>{ ").replace("</n>".toRegex(), " }</b>")

                        getNotiTexts()[pos] = "<b>" + Query!!.getString(2) + ".</b> " + Query!!.getString(3)
                            .replace("\ufffd", "à").replace("{~}", "")
                            .replace("(?<=<n>).*?(?=</n>)".toRegex(), notetextoC)
                    }

                    // By default the verse reference is the verse number. For ntlh and msgpt it is
                    // replaced by the rver column.
                    ori.rver = Query!!.getString(2)

                    if (getLingua() == "ntlh" || getLingua() == "msgpt") {
                        ori.rver = Query!!.getString(4)
                    }

                    if (getLingua() == "niv" && getNoteCounts()[pos]!! > 0) {
                        ori.noti = getNotiTexts()[pos]
                        ori.notiHTML = HtmlCompat.fromHtml(ori.noti, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    } else if (getLingua() == "apostolica") {
                        // For apostolica, the note marker is appended only when that verse has an
                        // entry in getAponotes(), and is empty otherwise.
                        notetextoC = if (getAponotes()[pos] != null) "&#128172;" else ""
                        var noti = "<b>" + ori.rver + ".</b> " + Query!!.getString(3)
                            .replace("\ufffd", "à").replace("{~}", "")
                            .replace("(?<=<n>).*?(?=</n>)".toRegex(), "") + notetextoC
                        if (getRedLetters()!!) {
                            // Text inside "<J>" tags is wrapped in a colored font tag when red
                            // letters are on.
                            noti = noti.replace("<J>", "<font color=\"#901f32\">").replace("</J>", "</font>")
                        }
                        ori.noti = noti
                        ori.notiHTML = HtmlCompat.fromHtml(ori.noti, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    } else {
                        var noti = "&nbsp&nbsp&nbsp&nbsp<small><b>" + ori.rver + "</b></small> " + Query!!.getString(3)
                            .replace("\ufffd", "à").replace("{~}", "")
                            .replace("(?<=<n>).*?(?=</n>)".toRegex(), "")
                        if (getRedLetters()!!) {
                            noti = noti.replace("<J>", "<font color=\"#901f32\">").replace("</J>", "</font>")
                        }
                        if (getLingua() == "ntlh" || getLingua() == "msgpt") {
                            // HTML rendering collapses raw newlines, so they are turned into
                            // explicit breaks first.
                            ori.noti = noti.replace("\n", "<br />")
                            ori.notiHTML = HtmlCompat.fromHtml(ori.noti, HtmlCompat.FROM_HTML_MODE_LEGACY)
                            // A row whose text is empty gets visibilidade 8 instead of the 0 set
                            // earlier.
                            if (Query!!.getString(3).length == 0) {
                                ori.visibilidade = 8
                            }
                        } else {
                            ori.noti = noti
                            ori.notiHTML = HtmlCompat.fromHtml(noti, HtmlCompat.FROM_HTML_MODE_LEGACY)
                        }
                    }

                    Log.v("Titulos", hasTitulos()!!.toString() + " ")

                    var titulo = ""

                    val isTitulos = getTitulosMode()

                    // Titles are built only when the titles mode is 0. Any other value, or null,
                    // leaves the title empty.
                    if (isTitulos != null && isTitulos == 0) {
                        if (hasTitulos() == false) {
                            // Without a titles table the titles come from entries shaped "livro@capitulo@versiculo@titulo[@texto]"
                            var t = 0
                            if (zapa != null) {
                                val ncx1 = zapa!!.size
                                while (t < ncx1) {
                                    try {
                                        val listItem =
                                            Regex("@").split(
                                                    zapa!![t], 0
                                            ).dropLastWhile { it.isEmpty() }.toTypedArray()

                                        // Verse numbers are compared as integers, so "05" matches
                                        // "5". The loop does not stop at a match, so the last
                                        // matching entry decides the title.
                                        if (listItem[2].toInt() == Query!!
                                                        .getString(2)
                                                        .toInt()
                                        ) {
                                            // A fifth field is optional. When present, it is
                                            // placed on a new line under the bold title.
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
                                val nzf = QueryTitulos!!.getCount()
                                while (contxf < nzf) {
                                    QueryTitulos!!.moveToPosition(contxf)
                                    // As with the zapa entries, the last matching row wins. A
                                    // non-empty fifth column adds text under the title.
                                    if (QueryTitulos!!.getString(2)
                                            .toInt() == Query!!.getString(2).toInt()
                                    ) {
                                        if (QueryTitulos!!.getString(4).isNotEmpty()) {
                                            titulo = "<b>" + QueryTitulos!!.getString(3)
                                                    .replace("\\sc", "") + "</b><br />" + QueryTitulos!!.getString(
                                                    4
                                            )
                                        } else {
                                            titulo =
                                                "<b>" + QueryTitulos!!.getString(3).replace("\\sc", "") + "</b>"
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
                    ori.corAccent = getAccentColor()

                    ori.getBookmarkBack = ThemeHelper.markerBackground(
                            ori.cores,
                            context
                    )
                    ori.getTextColor = ThemeHelper.markerTextColor(
                            ori.cores,
                            context,
                            getDisplayMode()
                    )

                    getItems(this@NewPlanoTexto)!!.add(
                            ori
                    )
                    pos++
                }

                val readItem = VerseData()
                readItem.read = true
                readItem.copyright = false
                readItem.audiocopy = false
                readItem.cap = chapter
                readItem.livro = getLivro()
                readItem.linguaBan = getLingua()
                readItem.readkey = getReadKey()
                readItem.readtotalkey = getReadTotalKey()
                readItem.readchapter = getReadChapter()
                readItem.nvt = false
                readItem.publicidade = false
                getItems(this@NewPlanoTexto)!!.add(readItem)

                if (getLingua() == "nvt") {
                    val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
                    var nvtText = "Adquira a versão física da NVT"
                    var nvtLink = "https://www.amazon.com.br/dp/B07CPDVQTK?&amp;tag=YOUR_AFFILIATE_TAG"
                    // Remote values replace the defaults only when they are non-empty.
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
                    getItems(this@NewPlanoTexto)!!.add(nvtItem)
                }

                // The ad row is added only when the user is not ad-free and ads are enabled.
                if (!isAdFree() && isAdEnabled()) {
                    val adItem = VerseData()
                    adItem.read = false
                    adItem.audiocopy = false
                    adItem.copyright = false
                    adItem.nvt = false
                    adItem.publicidade = true
                    adItem.cap = chapter
                    adItem.livro = getLivro()
                    adItem.linguaBan = getLingua()
                    adItem.readkey = getReadKey()
                    adItem.readtotalkey = getReadTotalKey()
                    adItem.readchapter = getReadChapter()
                    getItems(this@NewPlanoTexto)!!.add(adItem)
                }

                if (getLingua() == "ara") {
                    val audioItem = VerseData()
                    audioItem.copyright = false
                    audioItem.audiocopy = true
                    audioItem.read = false
                    audioItem.nvt = false
                    audioItem.linguaBan = getLingua()
                    audioItem.publicidade = false
                    audioItem.texto = ThemeHelper.audioCopyright(getLingua()!!, context)
                    audioItem.textoHTML = HtmlCompat.fromHtml(audioItem.texto, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    getItems(this@NewPlanoTexto)!!.add(audioItem)
                }

                val copyrightItem = VerseData()
                copyrightItem.copyright = true
                copyrightItem.audiocopy = false
                copyrightItem.read = false
                copyrightItem.nvt = false
                copyrightItem.linguaBan = getLingua()
                copyrightItem.publicidade = false
                copyrightItem.texto = ThemeHelper.copyright(getLingua()!!, context)
                copyrightItem.textoHTML = HtmlCompat.fromHtml(copyrightItem.texto, HtmlCompat.FROM_HTML_MODE_LEGACY)
                getItems(this@NewPlanoTexto)!!.add(copyrightItem)
            } catch (e: Exception) {
                Log.v(defaultUrl, "VER 33 " + e.localizedMessage)
            }
            return "Done!"
        }
    }
}
