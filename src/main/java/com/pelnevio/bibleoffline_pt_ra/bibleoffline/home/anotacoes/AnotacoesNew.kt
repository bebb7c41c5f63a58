/*
 * Shows one Bible verse with a note field and lets the user highlight the verse, save, delete or
 * share the note, and then leave to the right screen. onCreate reads the "Options" preferences and
 * the launching intent's extras into bookId, chapter and verse. Those three values build the
 * "cores_" (highlight) and "anotacoes_" (note) preference keys that every edit method writes
 * through one shared editor. loadMarkers fills the color spinner so that list positions line up
 * with the cases in onItemSelected. onBackPressed then picks a destination from fromSal and
 * planName, which onCreate sets.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.anotacoes

import android.app.Activity
import android.app.backup.BackupManager
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat

import app.core.base.util.log.DebugLog

import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ColorMarker
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.adapter.ColorSpinnerAdapter
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.adapter.ColorSpinnerListener
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.TextoBiblicoActivity
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * onItemSelected below is the ColorSpinnerListener override, and loadMarkers passes this activity
 * to ColorSpinnerAdapter as its listener.
 */
class AnotacoesNew : AppCompatActivity(), ColorSpinnerListener {
    private lateinit var preferences: SharedPreferences
    /**
     * One editor is reused by saveHighlight, deleteNote and saveNote, and each of them calls
     * commit so its change is written at once.
     */
    private lateinit var preferencesEditor: SharedPreferences.Editor
    private lateinit var backupManager: BackupManager
    private var adView: AdView? = null
    /**
     * Stored preference "modo"; values of 1 or more switch the theme in onCreate, and the value is
     * also passed to marker text colors and the spinner adapter.
     */
    private var themeMode: Int = 0
    private var versionId: String? = null
    private lateinit var analytics: FirebaseAnalytics
    private lateinit var customColors: MutableSet<String>
    /**
     * Custom color codes as hex digits without the leading '#', in the order they are appended to
     * markers after the seven built-in colors.
     */
    lateinit var coresCustomArray : MutableList<String>

    private var fromSal = false
    private var bookId = ""
    /**
     * Holds only the first verse of a range after onCreate trims it, so "3-5" becomes "3" and
     * every preference key uses that verse.
     */
    private var verse = ""
    private var chapter = 1

    private val markers = ArrayList<ColorMarker>()

    /**
     * Stays "" when the activity starts without extras, so onBackPressed then takes the result
     * branch, not the "empty" home branch.
     */
    private var planName = ""

    //**********VARIAVEIS SAL****************
    private var markerBook = "01O"
    /**
     * These defaults apply only when fromSal is true but the matching extras are missing.
     */
    private var markerChapter = "1"
    private var markerVerse = "1"

    /**
     * Repaints the verse at once with the marker colors, then stores the color name or hex code
     * under cores_<bookIndex>_<chapter>_<verse>; for chapter 3 verse 16 the key ends in "_3_16".
     */
    private fun saveHighlight(color: String, position: Int) {
        findViewById<TextView>(R.id.versoVerAnota).setBackgroundColor(
                ThemeHelper.markerBackground(
                        color,
                        applicationContext
                )
        )
        findViewById<TextView>(R.id.versoVerAnota).setTextColor(
                ThemeHelper.markerTextColor(
                        color,
                        applicationContext,
                        themeMode
                )
        )
        // Written before the analytics call, so a failure in logging can't keep the highlight from
        // being saved.
        preferencesEditor.putString("cores_" + ThemeHelper.bookIndex(bookId) + "_" + chapter + "_" + verse, color)
        preferencesEditor.commit()

        try {
            val bundle = Bundle()
            bundle.putString("color", color)
            // The item id uses the raw bookId rather than its index, for example "<bookId>_3_16".
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID,  "$bookId" + "_" + "$chapter" + "_" + "$verse")
            bundle.putString("versionsid", versionId)
            analytics.logEvent("highlightverse", bundle)
        } catch (e: Exception) {
        }
    }

    /**
     * Asks for confirmation; on yes it removes the note key, tells the backup service that data
     * changed, and leaves through onBackPressed so the usual exit routing still applies.
     */
    fun deleteNote() {
        val alertDialog = AlertDialog.Builder(this).setTitle(getString(R.string.eanotacoes_apagar))
            .setMessage(getString(R.string.removenote))
            .setPositiveButton(android.R.string.yes) { _, _ ->
                try {
                    val key =
                        "anotacoes_" + ThemeHelper.bookIndex(bookId) + "_" + chapter + "_" + verse
                    preferencesEditor.remove(key)
                    preferencesEditor.commit()
                    backupManager.dataChanged()
                    onBackPressed()
                } catch (e : Exception) {
                    e.printStackTrace()
                }
            }
            .setNegativeButton(android.R.string.no, CancelClickListener)
            .create()
        alertDialog.show()
    }

    /**
     * Stateless shared listener that only cancels the dialog, so it holds no reference to the
     * activity.
     */
    private object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    /**
     * Builds the spinner list in a fixed order: position 0 is a transparent "apply marker"
     * placeholder, positions 1 to 7 are yellow, red, green, blue, orange, pink and purple, and
     * later positions are custom colors. Built-in labels can be renamed through the Marker*
     * preferences. markers is never cleared here, so each call appends another full set.
     */
    fun loadMarkers() {
        val amareloMex = preferences.getString("MarkerAmarelo", getString(R.string.amarelo))
        val vermelhoMex = preferences.getString("MarkerVermelho", getString(R.string.vermelho))
        val verdeMex = preferences.getString("MarkerVerde", getString(R.string.verde))
        val azulMex = preferences.getString("MarkerAzul", getString(R.string.azul))
        val laranjaMex = preferences.getString("MarkerLaranja", getString(R.string.laranja))
        val rosaMex = preferences.getString("MarkerRosa", getString(R.string.rosa))
        val roxoMex = preferences.getString("MarkerRoxo", getString(R.string.roxo))
        markers.add(
                ColorMarker(
                        getString(R.string.new_aplicar_marcador),
                        resources.getColor(R.color.fui_transparent), ""
                )
        )
        markers.add(
                ColorMarker(
                        amareloMex,
                        resources.getColor(R.color.anotacoes_bible_offline_amarelo), ""
                )
        )
        markers.add(
                ColorMarker(
                        vermelhoMex,
                        resources.getColor(R.color.anotacoes_bible_offline_vermelho), ""
                )
        )
        markers.add(
                ColorMarker(
                        verdeMex,
                        resources.getColor(R.color.anotacoes_bible_offline_verde), ""
                )
        )
        markers.add(
                ColorMarker(
                        azulMex,
                        resources.getColor(R.color.anotacoes_bible_offline_azul), ""
                )
        )
        markers.add(
                ColorMarker(
                        laranjaMex,
                        resources.getColor(R.color.anotacoes_bible_offline_laranja), ""
                )
        )
        markers.add(
                ColorMarker(
                        rosaMex,
                        resources.getColor(R.color.anotacoes_bible_offline_rosa), ""
                )
        )
        markers.add(
                ColorMarker(
                        roxoMex,
                        resources.getColor(R.color.anotacoes_bible_offline_roxo), ""
                )
        )
        //cores customizadas
        customColors = preferences.getStringSet("coresCustom",
                mutableSetOf<String>()
        )!!
        // A custom color's spinner position is 8 plus the number of valid custom entries that come
        // before it in this list.
        coresCustomArray= customColors.toMutableList()
        println("Lucas - cores - $coresCustomArray")
        // Codes that Color.parseColor rejects are skipped, so later entries move up. With three
        // codes where the second is invalid, the third lands at position 9, not 10.
        for (i in 0 until coresCustomArray.size) {
            val customMex =
                preferences.getString("namemarker_" + coresCustomArray[i], "Marcador Teste")
            try {
                // The raw code is kept as the marker's code, and onItemSelected passes it to
                // saveHighlight.
                markers.add(ColorMarker(customMex, Color.parseColor("#"+coresCustomArray[i]), coresCustomArray[i]))
            } catch (e:Exception) {
            }

        }

        //cores customizadas - end
        val adapter =  ColorSpinnerAdapter(
                this, R.layout.anotacoes_new_spinner, R.id.txt,
                markers, this,themeMode, false
        )

        val spinner = findViewById<Spinner>(R.id.spinner)
        spinner.adapter = adapter
    }

    /**
     * Writes the note only when the field has text, so saving an empty field leaves any stored
     * note in place; deleteNote is the only removal path.
     */
    fun saveNote() {
        try {
            if (findViewById<TextInputEditText>(R.id.input_name).text!!.isNotEmpty()) {
                preferencesEditor.putString(
                        "anotacoes_" + ThemeHelper.bookIndex(bookId) + "_" + chapter + "_" + verse,
                        findViewById<TextInputEditText>(R.id.input_name).text.toString()
                )
                // toInt throws for a non-numeric verse such as "", which skips the commit and the
                // snackbar.
                preferencesEditor.putInt("ver", verse.toInt())
                preferencesEditor.commit()
                backupManager.dataChanged()
                Snackbar.make(
                        findViewById<CoordinatorLayout>(R.id.anotacoesRootView),
                        getString(R.string.anotacoesm),
                        Snackbar.LENGTH_LONG
                ).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shares the field's current text, whether or not it has been saved; a failure to start the
     * chooser is swallowed.
     */
    fun shareNote() {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(
                    Intent.EXTRA_TEXT,
                    findViewById<TextInputEditText>(R.id.input_name).text.toString()
            )
            type = "text/plain"
        }
        try {
            val shareIntent = Intent.createChooser(sendIntent, getString(R.string.share))
            startActivity(shareIntent)
        } catch (e: Exception) {
        }
    }

    /**
     * Position 0 returns before any key dispatch, so choosing the placeholder keeps the current
     * highlight. Positions 1 to 7 map to fixed color names in the same order that loadMarkers adds
     * them, and any higher position uses that marker's custom hex code.
     */
    override fun onItemSelected(parent: AdapterView<*>, arg1: View, position: Int, arg3: Long) {
        val selectColor = markers[position].name
        println("Lucas - Entrei aqui $selectColor $position")
        when (position) {
            0 -> {
                return
            }
            1 -> {
                saveHighlight("amarelo", position)
            }
            2 -> {
                saveHighlight("vermelho", position)
            }
            3 -> {
                saveHighlight("verde", position)
            }
            4 -> {
                saveHighlight("azul", position)
            }
            5 -> {
                saveHighlight("laranja", position)
            }
            6 -> {
                saveHighlight("rosa", position)
            }
            7 -> {
                saveHighlight("roxo", position)
            }
            else -> {
                saveHighlight(markers[position].code, position)
            }
        }
        // Simulate a back key press to close the spinner dropdown
        parent.rootView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        parent.rootView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    /**
     * Leaves in one of three ways. With fromSal set, it reopens TextoBiblicoActivity at the
     * marker's book, chapter and verse. When planName is "empty", it opens a home screen.
     * Otherwise it returns the verse to the caller as a result. super.onBackPressed then runs in
     * every case and finishes this activity.
     */
    override fun onBackPressed() {
        if (fromSal) {
            DebugLog.log("Vou apagar salbool home")
            val intentLeitura = Intent(this, TextoBiblicoActivity::class.java)
            intentLeitura.putExtra(
                    "bibleoffline.sal.LIVRO",
                    markerBook
            )
            intentLeitura.putExtra(
                    "bibleoffline.sal.CAP",
                    markerChapter
            )
            intentLeitura.putExtra(
                    "bibleoffline.sal.VER",
                    markerVerse
            )
            intentLeitura.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intentLeitura)
        } else if (planName.contentEquals("empty")) {
            DebugLog.log("Vou apagar empty home")
            // The default is 1, so the drawer home opens unless "escolheumenu" holds another
            // value.
            val menuNumber = preferences.getInt("escolheumenu", 1)
            val intentMenu = Intent(this, YourAppMainActivity::class.java)
            if (menuNumber == 1) {
                startActivity(Intent(this, YourAppMainActivityDrawer::class.java))
            } else {
                startActivity(intentMenu)
            }
        } else {
            DebugLog.log("Vou apagar empty NewPlanoTexto")
            val returnIntent= Intent()
            try {
                // If the verse isn't numeric, "veredit" is left out and the caller still gets
                // RESULT_OK.
                returnIntent.putExtra("veredit",this.verse.toInt())
            } catch (e:Exception) {
            }
            setResult(Activity.RESULT_OK,returnIntent);
        }
        super.onBackPressed()

    }

    /**
     * Preferences are read first because themeMode has to be known and setTheme called before
     * setContentView inflates the layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backupManager = BackupManager(this)
        preferences = getSharedPreferences("Options", MODE_PRIVATE)
        preferencesEditor = preferences.edit()
        preferences.getBoolean("compra_noads", false)
        themeMode = preferences.getInt("modo", 0)
        versionId = preferences.getString(
                "versaob",
                getString(R.string.versaob)
        )
        DebugLog.log("Lucas $themeMode")
        if (themeMode >= 1) {
            setTheme(ThemeHelper.themeFor(themeMode, true))
        }

        setContentView(R.layout.anotacoesnew)

        analytics = FirebaseAnalytics.getInstance(this)

        val bibleNamesArray =
                ThemeHelper.bookNames(versionId, applicationContext)

        val intent = intent
        val extras = intent.extras
        if (extras != null) {
            try {
                // "livrod", "capd" and "verd" carry the book id, chapter and verse that every
                // preference key in this class is built from.
                this.bookId = extras.getString("livrod", "")
                this.chapter = extras.getInt("capd", 1)
                this.verse = extras.getString("verd", "")
                // Keep only the first verse of a range such as "3-5"
                this.verse = verse.trim().split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                val verText = extras.getString("shareText", "")
                val verText1 = extras.getString("shareText1", "1")
                val verText3 = extras.getString("shareText3", "")
                // Produces a title such as "<book name> 3:16". An index out of range throws into
                // the catch below, which also skips the fromSal and planName setup.
                findViewById<TextView>(R.id.tituloVerAnota).text = String.format("%s %d:%s",
                        bibleNamesArray[ThemeHelper.bookIndex(bookId)],
                        chapter,
                        verText1)
                findViewById<TextView>(R.id.versoVerAnota).text = verText
                // "transparent" is the fallback when no highlight has been stored for this verse.
                findViewById<TextView>(R.id.versoVerAnota).setBackgroundColor(
                        ThemeHelper.markerBackground(
                                preferences.getString(
                                        "cores_" + ThemeHelper.bookIndex(bookId) + "_" + chapter + "_" + verse,
                                        "transparent"
                                ),
                                applicationContext
                        )
                )
                findViewById<TextView>(R.id.versoVerAnota).setTextColor(
                        ThemeHelper.markerTextColor(
                                preferences.getString(
                                        "cores_" + ThemeHelper.bookIndex(bookId) + "_" + chapter + "_" + verse,
                                        "transparent"
                                ),
                                applicationContext,
                                themeMode
                        )
                )

                // "shareText3" prefills the note field only when it is non-empty, so the layout's
                // own initial text stays otherwise.
                if (verText3 != "") {
                    findViewById<TextInputEditText>(R.id.input_name).setText(verText3)
                }

                // The launcher sets this flag, which chooses between the marker-screen extras and
                // the plan extras.
                fromSal = extras.getBoolean("bibleoffline.sal.BOL", false)
                if (fromSal) {
                    markerBook = extras.getString("bibleoffline.sal.LIVRO", "01O")
                    markerChapter = extras.getString("bibleoffline.sal.CAP", "1")
                    markerVerse = extras.getString("bibleoffline.sal.VER", "1")
                } else {
                    extras.getInt(ReflexaoTextoActivityAnimation.EXTRA_PLAN_DAY, 0)
                    // The "empty" default is what sends onBackPressed to the home screens.
                    planName = extras.getString(ReflexaoTextoActivityAnimation.EXTRA_PLANO, "empty")
                    DebugLog.log("Vou apagar $planName")
                    extras.getInt(ReflexaoTextoActivityAnimation.EXTRA_PLAN_START_DATE, 0)
                    extras.getInt(ReflexaoTextoActivityAnimation.EXTRA_PLAN_YEAR, 0)
                }
            } catch (e: Exception) {
            }
        }

        findViewById<ImageButton>(R.id.deleteNote).setOnClickListener {
            deleteNote()
        }
        findViewById<ImageButton>(R.id.shareNote).setOnClickListener {
            shareNote()
        }
        // Runs after setContentView because loadMarkers looks up the spinner in the inflated
        // layout.
        loadMarkers()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_save, menu)
        // When ThemeHelper.isDarkMode is true, every menu icon is tinted white. mutate() comes
        // first so the tint doesn't spread to other users of the same drawable.
        val lightTheme = ThemeHelper.isDarkMode(themeMode)
        if (lightTheme) {
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                val icon = item.icon
                if (icon != null) {
                    icon.mutate()
                    icon.setColorFilter(
                        ContextCompat.getColor(this, R.color.white),
                        PorterDuff.Mode.SRC_ATOP
                    )
                }
            }
        }
        return true
    }

    override fun onDestroy() {
        adView?.destroy()
        super.onDestroy()
    }

    /**
     * The toolbar home button goes through onBackPressed, so it uses the same exit routing as the
     * back key, and the save item calls saveNote.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.save -> {
                saveNote()
                true
            }
            else -> super.onOptionsItemSelected(menuItem)
        }
    }

    override fun onPause() {
        super.onPause()
        adView?.pause()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }
}
