/*
 * Lets the user color-highlight the verses passed in by the calling screen, using either a
 * built-in marker from a spinner or a custom color chosen on a color picker and saved under a
 * name. onCreate reads the "Options" preferences and intent extras, builds the verse preview,
 * fills the spinner through loadMarkers and wires the picker. Every highlight is a preference
 * string keyed by book index, chapter and verse, and custom colors are kept as a string set of hex
 * codes with one name key per code. After a color is applied, saved or cleared, onBackPressed
 * returns to the Bible text, the home screen or the reading-plan caller.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.cores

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
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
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
import com.flask.colorpicker.ColorPickerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Serves as the spinner listener, so onItemSelected receives the marker chosen in the adapter
 * built by loadMarkers.
 */
class CoresNew : AppCompatActivity(), ColorSpinnerListener {
    private var prefs: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    /**
     * Theme mode read from the "modo" preference; it picks the theme, the marker text color and
     * the menu icon tint.
     */
    var appMode = 0
        private set
    /**
     * Null until onCreate reads "compra_noads"; afterwards true means the reward ad is neither
     * loaded nor required before saving a custom color.
     */
    private var adsRemoved: Boolean? = null
    private var bibleVersion: String? = null
    private var analytics: FirebaseAnalytics? = null
    private var markerColor: String? = null
    /**
     * Hex codes of saved custom colors from "coresCustom". Once copied into a new HashSet it can
     * be edited safely; customColorList is the indexable copy that loadMarkers walks.
     */
    var customColors: MutableSet<String>? = null
    lateinit var customColorList: MutableList<String>
    /**
     * Stays "" unless the screen was opened from a reading plan. onBackPressed treats "empty" as a
     * return to home and any other value as a plan result.
     */
    private var plano = ""
    private var bibleBook = "01O"
    private var bibleChapter = "1"
    private var bibleVerse = "1"
    /**
     * Plan position values that are only passed back to the plan screen in the result intent.
     */
    private var planoIndex = 0
    private var planoOffset = 0
    private var openedFromBible:Boolean = false
    private lateinit var rewardedAd: RewardedAd

    private var bookId = ""
    private var chapter = 1

    /**
     * Verse numbers as strings in the order the caller sent them. Every highlight or clear loops
     * over all of them, so one choice colors the whole selection.
     */
    var verses: Array<String> = arrayOf()
        private set
    private var verseTexts: Array<String> = arrayOf()

    /**
     * Spinner rows in order: a placeholder at index 0, seven built-in markers at 1 to 7, then
     * custom colors. onItemSelected depends on these fixed positions.
     */
    private val markers = ArrayList<ColorMarker>()

    /**
     * Updates the preview, then commits "cores_<bookIndex>_<chapter>_<verse>" synchronously. For
     * example, book index 5, chapter 3 and verse "16" give "cores_5_3_16". Any exception from
     * building or logging the analytics event is swallowed, so the highlight is saved even if
     * analytics fails.
     */
    private fun highlightVerse(color: String, verse: String) {
        findViewById<TextView>(R.id.versoVerAnota).setBackgroundColor(ThemeHelper.markerBackground(color, applicationContext))
        editor!!.putString("cores_" + ThemeHelper.bookIndex(bookId) + "_" + chapter + "_" + verse, color)
        editor!!.commit()
        try {
            val bundle = Bundle()
            bundle.putString("color", color)
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "$bookId" + "_" + chapter + "_" + verse)
            bundle.putString("versionsid", bibleVersion)
            analytics!!.logEvent("highlightverse", bundle)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Asks for confirmation, then removes the color key of every current verse and leaves the
     * screen. Cancelling only closes the dialog.
     */
    fun showClearColorsDialog() {
        val alertDialogBuilder = AlertDialog.Builder(this)

        alertDialogBuilder.setTitle(getString(R.string.eanotacoes_apagar))
        alertDialogBuilder.setMessage(getString(R.string.removecolors))

        alertDialogBuilder.setPositiveButton(android.R.string.yes) { _, _ ->
            try {
                val size = verses.size
                for (i in 0 until size) {
                    // Commits and calls dataChanged once per verse, so the backup service is told
                    // that preferences changed before the screen closes.
                    editor!!.remove("cores_" + ThemeHelper.bookIndex(bookId) + "_" + chapter + "_" + verses[i])
                    editor!!.commit()
                    backupManager!!.dataChanged()
                }
                onBackPressed()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        alertDialogBuilder.setNegativeButton(android.R.string.no, CancelClickListener)
        alertDialogBuilder.show()
    }

    /**
     * Uses the parity of the custom-color count. With 0, 2 or 4 saved colors the name dialog opens
     * at once. With 1, 3 and so on it opens directly only if ads were removed, and otherwise goes
     * through the reward dialog.
     */
    fun saveCustomColor() {
        if ((customColors?.size ?: 0) % 2 == 0) {
            showNewColorDialog()
        } else {
            if (adsRemoved == true) {
                showNewColorDialog()
            } else {
                showRewardDialog()
            }
        }
    }

    /**
     * Each picker change paints the preview with the ARGB int and picks a readable text color from
     * its hex form. Opaque red, for example, is 0xFFFF0000, which becomes "ffff0000".
     */
    fun setupColorPicker() {
        val colorPickerView = findViewById<ColorPickerView>(R.id.color_picker_view)
        colorPickerView.addOnColorChangedListener(object : com.flask.colorpicker.OnColorChangedListener {
            override fun onColorChanged(i: Int) {
                println("Marcel - cor trocada - " + Integer.toHexString(i))
                findViewById<TextView>(R.id.versoVerAnota).setBackgroundColor(i.toInt())
                findViewById<TextView>(R.id.versoVerAnota).setTextColor(ThemeHelper.markerTextColor(Integer.toHexString(i), this@CoresNew, appMode))
                markerColor = Integer.toHexString(i)
            }

        })

    }

    /**
     * Must run after setContentView, because it looks up the spinner, and it initializes
     * customColorList, which showNewColorDialog later appends to. Built-in marker labels can be
     * renamed through the "Marker…" preferences and fall back to string resources.
     */
    fun loadMarkers() {
        val markerLatteralAmarelo = prefs?.getString("MarkerAmarelo", getString(R.string.amarelo))
        val markerLatteralVermelho = prefs?.getString("MarkerVermelho", getString(R.string.vermelho))
        val markerLatteralVerde = prefs?.getString("MarkerVerde", getString(R.string.verde))
        val markerLatteralAzul = prefs?.getString("MarkerAzul", getString(R.string.azul))
        val markerLatteralLaranja = prefs?.getString("MarkerLaranja", getString(R.string.laranja))
        val markerLatteralRosa = prefs?.getString("MarkerRosa", getString(R.string.rosa))
        val markerLatteralRoxo = prefs?.getString("MarkerRoxo", getString(R.string.roxo))
        // The placeholder row with empty code, so that position 0 applies nothing.
        markers.add(ColorMarker(getString(R.string.new_aplicar_marcador), resources.getColor(R.color.fui_transparent), ""))
        markers.add(ColorMarker(markerLatteralAmarelo, resources.getColor(R.color.anotacoes_bible_offline_amarelo), ""))
        markers.add(ColorMarker(markerLatteralVermelho, resources.getColor(R.color.anotacoes_bible_offline_vermelho), ""))
        markers.add(ColorMarker(markerLatteralVerde, resources.getColor(R.color.anotacoes_bible_offline_verde), ""))
        markers.add(ColorMarker(markerLatteralAzul, resources.getColor(R.color.anotacoes_bible_offline_azul), ""))
        markers.add(ColorMarker(markerLatteralLaranja, resources.getColor(R.color.anotacoes_bible_offline_laranja), ""))
        markers.add(ColorMarker(markerLatteralRosa, resources.getColor(R.color.anotacoes_bible_offline_rosa), ""))
        markers.add(ColorMarker(markerLatteralRoxo, resources.getColor(R.color.anotacoes_bible_offline_roxo), ""))

        customColors = prefs?.getStringSet("coresCustom", HashSet())
        // The list is copied from a hash set, so custom rows have no guaranteed order. Their
        // positions still match because the same markers list backs both the spinner and
        // onItemSelected.
        customColorList = ArrayList<String>(customColors!!)
        val size = customColorList.size
        for (i in 0 until size){
        try {

            val name = prefs!!.getString("namemarker_" + customColorList.get(i), "Marcador Teste")
            // Prefixing "#" makes the stored 8-digit hex a parseable AARRGGBB color. A code that
            // fails to parse throws, and that color is skipped without a row.
            val colorname = Color.parseColor("#" + customColorList.get(i))
            markers.add(ColorMarker(name, colorname, customColorList.get(i)))
        }   catch (ignored: Exception){ }
        }

        val arrayAdapter = ColorSpinnerAdapter(this, R.layout.anotacoes_new_spinner, R.id.txt, markers, this, appMode, false)
        val spinner = findViewById<Spinner>(R.id.spinner)
        spinner.adapter = arrayAdapter
    }

    /**
     * Creates the ad for the unit id in resources and starts loading it. showRewardDialog later
     * checks isLoaded on this same instance.
     */
    fun createRewardedAd(): RewardedAd {
        rewardedAd = RewardedAd(this, getString(R.string.banner_game))
        val adLoadCallback: RewardedAdLoadCallback = RewardedLoadCallback()
        rewardedAd.loadAd(AdRequest.Builder().build(), adLoadCallback)
        return rewardedAd
    }

    /**
     * Replaces the field with a fresh ad each time, so a new load is started, for example after
     * the name dialog is cancelled.
     */
    fun loadRewardedAd() {
        rewardedAd = createRewardedAd()
    }

    /**
     * Shares the title line and the verse text, separated by a newline, as plain text through a
     * chooser. Any exception from starting it is ignored.
     */
    fun shareVerse() {
        val verseShareIntent = Intent(Intent.ACTION_SEND).setType("text/plain")

        val chapTextView: TextView = findViewById<TextView>(R.id.tituloVerAnota)
        val verseTextView: TextView = findViewById<TextView>(R.id.versoVerAnota)

        val sharetext = String.format("%s\n%s", chapTextView.text,
                verseTextView.text)
        verseShareIntent.putExtra(Intent.EXTRA_TEXT, sharetext)
        try {
            startActivity(Intent.createChooser(verseShareIntent, getString(R.string.share)))
        } catch (ignored: Exception) {
        }
    }

    /**
     * The color comes from the activity's picker, not from the dialog view, so it is whatever was
     * selected when Save is tapped.
     */
    fun showNewColorDialog() {
        val alertDialogBuilder = AlertDialog.Builder(this)

        alertDialogBuilder.setTitle(getString(R.string.editmarker))

        val inflater = this.layoutInflater
        val view = inflater.inflate(R.layout.coresnewdialog, null)

        val categoryEditText = view.findViewById<View>(R.id.categoryEditText) as EditText
        alertDialogBuilder.setView(view)

        alertDialogBuilder
                .setPositiveButton(getString(R.string.save)) { dialog, _ ->
                    val newName = categoryEditText.text
                    val colorPickerView = findViewById<ColorPickerView>(R.id.color_picker_view)


                    val hexVal = Integer.toHexString(colorPickerView.selectedColor)

                    // A blank or whitespace-only name saves nothing. The error and snackbar are
                    // shown and the dialog is closed, so the user must start over from the menu.
                    if (newName.isBlank()) {
                        categoryEditText.error = getString(R.string.new_macador_color)
                        val snackbar = Snackbar.make(findViewById<ConstraintLayout>(R.id.parent_view)
                                , getString(R.string.new_macador_color), Snackbar.LENGTH_LONG)
                        snackbar.show()
                        dialog.dismiss()

                    } else {
                        // The new color is applied to all verses before its name and code are
                        // stored.
                        val size = verses.size
                        for (i in 0 until size) {
                            highlightVerse(hexVal, verses[i])
                        }

                        editor!!.putString("namemarker_$hexVal", newName.toString())
                        editor!!.commit()
                        // The set returned by the preferences is replaced by a copy before it is
                        // changed.
                        customColors = HashSet(customColors!!)
                        customColors!!.add(hexVal)
                        customColorList.add(hexVal)
                        // A copy is stored: the set handed out by getStringSet must not be written back as is
                        editor!!.putStringSet("coresCustom", HashSet(customColors!!))
                        editor!!.commit()

                        // Re-reads the stored set so the field and the list mirror what was
                        // committed. Adding a code that already exists leaves the set unchanged
                        // and only overwrites the name.
                        customColors = prefs!!.getStringSet("coresCustom", HashSet())
                        customColorList = ArrayList<String>(customColors!!)

                        dialog.dismiss()
                        onBackPressed()

                    }
                }

        // Cancelling starts loading a new reward ad before the dialog closes.
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, id: Int) {
                loadRewardedAd()
                dialog.cancel()
            }

        })

        alertDialogBuilder.show()
    }


    /**
     * Gates an odd-numbered custom color behind a rewarded ad. If the ad is not loaded yet, the
     * name dialog opens anyway instead of blocking the user.
     */
    fun showRewardDialog() {

        val alertDialogBuilder = AlertDialog.Builder(this)

        alertDialogBuilder.setTitle(getString(R.string.reward_cores_dialog_subtitle))
        alertDialogBuilder.setMessage(getString(R.string.reward_cores_dialog_title))

        alertDialogBuilder.setPositiveButton(R.string.yes) { _, _ ->

            if (rewardedAd.isLoaded) {
                val adCallback: RewardedAdCallback = object : RewardedAdCallback() {
                    override fun onRewardedAdOpened() {
                        // Ad opened.
                    }

                    override fun onRewardedAdClosed() {
                        super.onRewardedAdClosed()
                    }

                    // Earning the reward or failing to show the ad both lead to the name dialog.
                    // Closing the ad early without a reward leads nowhere.
                    override fun onUserEarnedReward(reward: RewardItem) {
                        showNewColorDialog()
                    }

                    override fun onRewardedAdFailedToShow(errorCode: Int) {
                        // Ad failed to display.
                        showNewColorDialog()

                    }
                }
                rewardedAd.show(this, adCallback)
            } else {
                showNewColorDialog()
            }


        }

        alertDialogBuilder.setNegativeButton(R.string.no, NoOpClickListener)
        alertDialogBuilder.show()
    }

    /**
     * Maps the spinner position to the stored color value. Positions 1 to 7 store fixed color
     * names, and later positions store the marker's hex code. For example, position 9 is the
     * second custom row, and its code is written for every verse.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View, newPosition: Int, id: Long) {
        val selectedColorMarker = markers[newPosition]
        println("Marcel - Entrei aqui " + selectedColorMarker.name + " " + newPosition)
        // Position 0 is also reported when the adapter first attaches, so ignoring it keeps the
        // screen from closing on its own.
        if (newPosition == 0) {
            //Estamos a aplicar o marcador - entao nao fazemos nada
        } else if (newPosition > 0) {
            val size = verses.size
            for (i in 0 until size) {
                if (newPosition == 1) {
                    highlightVerse("amarelo", verses[i])
                } else if (newPosition == 2) {
                    highlightVerse("vermelho", verses[i])
                } else if (newPosition == 3) {
                    highlightVerse("verde", verses[i])
                } else if (newPosition == 4) {
                    highlightVerse("azul", verses[i])
                } else if (newPosition == 5) {
                    highlightVerse("laranja", verses[i])
                } else if (newPosition == 6) {
                    highlightVerse("rosa", verses[i])
                } else if (newPosition == 7) {
                    highlightVerse("roxo", verses[i])
                } else {
                    highlightVerse(markers[newPosition].code, verses[i])
                }

            }

            // Back key events go to the root view first, then onBackPressed returns to the caller
            // unless those events already finished this screen.
            parent.rootView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            parent.rootView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            // Skipping a second onBackPressed when the dispatched keys already finished the
            // activity avoids starting the target screen twice.
            if (!isFinishing) {
                onBackPressed()
            }

        }
    }

    /**
     * Shared listener for the clear dialog's negative button; it only cancels the dialog.
     */
    private object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, i: Int) {
            dialogInterface.cancel()
        }
    }

    /**
     * Negative button of the reward dialog; the dialog closes by itself and nothing else happens.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            /* NO OP*/
        }
    }

    /**
     * Load results are not used; showRewardDialog polls isLoaded instead.
     */
    class RewardedLoadCallback : RewardedAdLoadCallback() {
        override fun onRewardedAdLoaded() {
            // Ad successfully loaded.
        }

        override fun onRewardedAdFailedToLoad(errorCode: Int) {
            // Ad failed to load.
        }
    }

    /**
     * Picks the return route. If opened from the Bible text, it restarts that screen at the saved
     * book, chapter and verse. If plano is "empty", it opens the home screen chosen by
     * "escolheumenu": 1 gives the drawer variant and any other value the other one. Otherwise it
     * sets a RESULT_OK intent carrying the plan values. All routes then finish through super.
     */
    override fun onBackPressed() {

        if (openedFromBible) {
            val i = Intent(this, TextoBiblicoActivity::class.java)
            i.putExtra("bibleoffline.sal.LIVRO", bibleBook)
            i.putExtra("bibleoffline.sal.CAP", bibleChapter)
            i.putExtra("bibleoffline.sal.VER", bibleVerse)
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(i)
        } else {
            if (plano.contentEquals("empty")) {
                val opcao = prefs?.getInt("escolheumenu", 1) ?: 1
                val intent: Intent = if (opcao == 1) {
                    Intent(this, YourAppMainActivityDrawer::class.java)
                } else {
                    Intent(this, YourAppMainActivity::class.java)
                }
                startActivity(intent)
            } else {
                val intent = Intent()
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, plano)
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_INDEX, planoIndex)
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_OFFSET, planoOffset)
                try {
                    // Sends the first verse as an int under "veredit". A non-numeric verse or an
                    // empty array throws, which is logged, and the result is sent without it.
                    val planotextoeditinteger = Integer.parseInt(verses[0])
                    intent.putExtra("veredit", planotextoeditinteger)
                    DebugLog.log("Vou apagar empty NewPlanoTexto - $planotextoeditinteger")

                } catch (e: Exception) {
                    DebugLog.log("Vou apagar empty NewPlanoTexto " + e.localizedMessage)
                }
                setResult(RESULT_OK, intent)
            }

        }
        super.onBackPressed()

    }

    /**
     * The order matters here. The preferences must be read before setTheme, and setTheme must come
     * before setContentView so that the chosen theme styles the inflated views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", MODE_PRIVATE)
        editor = prefs?.edit()
        adsRemoved = prefs?.getBoolean("compra_noads", false)
        appMode = prefs!!.getInt("modo", 0)
        bibleVersion = prefs?.getString("versaob", getString(R.string.versaob))
        DebugLog.log("Marcel " + this.appMode)

        val mode = appMode

        // Mode 0 keeps the manifest theme, and any higher mode selects a themed variant.
        if (mode >= 1) {
            setTheme(ThemeHelper.themeFor(appMode, true))
        }

        setContentView(R.layout.coresnew)

        analytics = FirebaseAnalytics.getInstance(this)

        val versename = ThemeHelper.bookNames(bibleVersion, applicationContext)
        val extras = intent.extras
        if (extras != null) {
            bookId = extras.getString("livrod", "01O")
            chapter = extras.getInt("capd", 1)
            extras.getIntArray("radif")!!

            // The caller must send "versiculoArray" and "textoArray" with matching positions. The
            // loop runs over the texts and indexes verses by the same position.
            verses = extras.getStringArray("versiculoArray") as Array<String>
            verseTexts = extras.getStringArray("textoArray") as Array<String>

            // The first verse sets the title "Book ch:v" and the preview text and colors from that
            // verse's stored highlight, with "transparent" when none is stored. Each later verse
            // widens the title to a range and appends its text. For example, verses "3","4","5" in
            // chapter 2 end with the title "Book 2:3-5".
            for (currentVerse in verseTexts.indices) {
                if (currentVerse == 0) {
                    findViewById<TextView>(R.id.tituloVerAnota).text = String.format("%s %d:%s", versename.get(ThemeHelper.bookIndex(bookId)), chapter, verses[currentVerse])
                    findViewById<TextView>(R.id.versoVerAnota).text = String.format("%s. %s", verses[currentVerse], verseTexts[currentVerse])
                    findViewById<TextView>(R.id.versoVerAnota).setBackgroundColor(ThemeHelper.markerBackground(prefs!!.getString("cores_" + ThemeHelper.bookIndex(bookId) + "_" + chapter + "_" + verses[currentVerse], "transparent"), applicationContext))
                    findViewById<TextView>(R.id.versoVerAnota).setTextColor(ThemeHelper.markerTextColor(prefs!!.getString("cores_" + ThemeHelper.bookIndex(bookId) + "_" + chapter + "_" + verses[currentVerse], "transparent"), applicationContext, appMode))

                } else {
                    val verseTexto: TextView = findViewById(R.id.versoVerAnota)
                    val originalText = verseTexto.text
                    findViewById<TextView>(R.id.tituloVerAnota).text = String.format("%s %d:%s-%s", versename.get(ThemeHelper.bookIndex(bookId)), chapter, verses[0], verses[currentVerse])
                    findViewById<TextView>(R.id.versoVerAnota).text = String.format("%s %s. %s", originalText, verses[currentVerse], verseTexts[currentVerse])
                }
            }

            // A true "bibleoffline.sal.BOL" means the screen was opened from the Bible text, and
            // its position is kept for onBackPressed. Otherwise the plan extras are read, and a
            // missing plan defaults to "empty".
            openedFromBible = extras.getBoolean("bibleoffline.sal.BOL", false)
            if (openedFromBible) {
                bibleBook = extras.getString("bibleoffline.sal.LIVRO", "01O")
                bibleChapter = extras.getString("bibleoffline.sal.CAP", "1")
                bibleVerse = extras.getString("bibleoffline.sal.VER", "1")

            } else {
                planoIndex = extras.getInt(ReflexaoTextoActivityAnimation.EXTRA_PLANO_INDEX, 0)
                plano = extras.getString(ReflexaoTextoActivityAnimation.EXTRA_PLANO, "empty")
                planoOffset = extras.getInt(ReflexaoTextoActivityAnimation.EXTRA_PLANO_OFFSET, 0)
                extras.getInt(ReflexaoTextoActivityAnimation.EXTRA_PLANO_DIA, 0)

            }
        }

        val btnClear = findViewById<ImageButton>(R.id.clear_button)

        btnClear.setOnClickListener {
            showClearColorsDialog()

        }

        val btnShare = findViewById<ImageButton>(R.id.share_button)
        btnShare.setOnClickListener {
            shareVerse()
        }



        loadMarkers()

        setupColorPicker()

        // The reward ad is loaded only when ads were not removed, which matches the only path that
        // shows it.
        if (adsRemoved == false) {
            loadRewardedAd()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        menuInflater.inflate(R.menu.menu_save, menu)

        // When ThemeHelper reports dark mode for appMode, every menu icon is tinted white.
        val isLightTheme = ThemeHelper.isDarkMode(appMode)

        if (isLightTheme) {
            val size = menu.size()
            for (i in 0 until size) {
                val item = menu.getItem(i)
                // Ensure we mutate the drawable, so that we don't affect any others
                val drawable = item.icon
                if (drawable != null) {
                    drawable.mutate()
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
                }
            }
        }

        return true
    }

    /**
     * Only defers to the superclass; there is nothing to release, since every preference write
     * here is committed immediately.
     */
    public override fun onDestroy() {
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else if (itemId == R.id.save) {
            val colorPickerView = findViewById<ColorPickerView>(R.id.color_picker_view)
            val hexVal = Integer.toHexString(colorPickerView.selectedColor)
            DebugLog.log("Cor $hexVal")

            if (hexVal.contentEquals("ffffffff") || hexVal.contentEquals("ffffff") || hexVal.contentEquals("0")) {
                val snackbar = Snackbar.make(findViewById<ConstraintLayout>(R.id.parent_view)
                        , getString(R.string.new_macador_branco), Snackbar.LENGTH_LONG)
                snackbar.show()
                return true
            }


            saveCustomColor()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Nothing is persisted on pause, because each highlight and custom color is committed at the
     * moment it is chosen.
     */
    public override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }
}
