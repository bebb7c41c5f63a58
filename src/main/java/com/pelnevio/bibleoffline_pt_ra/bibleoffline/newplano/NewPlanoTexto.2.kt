package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Color
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.adapter.CoresAdapter
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.cores.CoresNew
import com.google.android.material.snackbar.Snackbar
import app.model.ColorOption

class NewPlanoTexto : AppCompatActivity() {

    private var fontScale: Float? = null
    lateinit var bookNames: Array<String>
    private var isRunning = false
    private var sharedPreferences: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    private var text: ArrayList<String>? = null
    private var containerView: ViewGroup? = null
    lateinit var menuItem: MenuItem
    private var secondMenuItem: MenuItem? = null
    private var thirdMenuItem: MenuItem? = null
    private var chapterCursor: Cursor? = null
    private var verseCursor: Cursor? = null
    lateinit var bookNames2: Array<String>
    private var bookNumber: String? = null
    private var versionCode: String? = null
    private var mPosition = 0
    private var backColor: Int? = null
    private var verseIndex: Int? = null
    private var selectedCount = 0
    private var bmkLine: Int? = null
    private var isTwoPane = false
    private var isTablet: Boolean? = null
    private var counter = 1
    private var coresArray = ArrayList<ColorOption>()

    /**
     * Builds the marker palette in a fixed order: the user's custom colours first, then the seven
     * built-in colours, then the "more" entry last.
     */
    private fun loadMarkerColors() {
        val nameAmarelo = sharedPreferences!!.getString("MarkerAmarelo", getString(R.string.amarelo))
        val nameVermelho = sharedPreferences!!.getString("MarkerVermelho", getString(R.string.vermelho))
        val nameVerde = sharedPreferences!!.getString("MarkerVerde", getString(R.string.verde))
        val nameAzul = sharedPreferences!!.getString("MarkerAzul", getString(R.string.azul))
        val nameLaranja = sharedPreferences!!.getString("MarkerLaranja", getString(R.string.laranja))
        val nameRosa = sharedPreferences!!.getString("MarkerRosa", getString(R.string.rosa))
        val nameRoxo = sharedPreferences!!.getString("MarkerRoxo", getString(R.string.roxo))

        // Custom colours are stored as hex strings without the leading "#". The same string serves
        // as the colour's id and as the suffix of its name key.
        val customSet = sharedPreferences!!.getStringSet("coresCustom", HashSet())
        // Copies the set before iterating, because a set returned by SharedPreferences must not be
        // modified.
        val customList = ArrayList(customSet!!)
        for (name in customList) {
            // With no saved name, a custom colour is labelled with its own hex string.
            val customName = sharedPreferences!!.getString("namemarker_$name", name)
            try {
                // An entry that parseColor rejects is skipped, so only parseable custom colours
                // reach the palette.
                coresArray.add(ColorOption(name, Color.parseColor("#$name"), customName, false, false))
            } catch (e: IllegalArgumentException) {
                // Cor personalizada inválida formato
            }
        }


        // Each built-in name comes from its "Marker..." key, falling back to the localized string
        // resource.
        coresArray.add(ColorOption("amarelo", resources.getColor(R.color.anotacoes_bible_offline_amarelo), nameAmarelo, false, false))
        coresArray.add(ColorOption("vermelho", resources.getColor(R.color.anotacoes_bible_offline_vermelho), nameVermelho, false, false))
        coresArray.add(ColorOption("verde", resources.getColor(R.color.anotacoes_bible_offline_verde), nameVerde, false, false))
        coresArray.add(ColorOption("azul", resources.getColor(R.color.anotacoes_bible_offline_azul), nameAzul, false, false))
        coresArray.add(ColorOption("laranja", resources.getColor(R.color.anotacoes_bible_offline_laranja), nameLaranja, false, false))
        coresArray.add(ColorOption("rosa", resources.getColor(R.color.anotacoes_bible_offline_rosa), nameRosa, false, false))
        coresArray.add(ColorOption("roxo", resources.getColor(R.color.anotacoes_bible_offline_roxo), nameRoxo, false, false))

        // The true flag marks this entry as the "more" action rather than a colour.
        coresArray.add(ColorOption("more", resources.getColor(R.color.white), getString(R.string.more), true, false))

        val coresLista: RecyclerView = findViewById(R.id.recyclerViewCores) as RecyclerView
        // Handles a palette tap by applying the tapped entry to every verse currently flagged in
        // sel.
        coresLista.adapter = CoresAdapter(coresArray, this, object : (ColorOption, Int) -> Unit {
            override fun invoke(coresButton: ColorOption, position: Int) {
                try {
                    var markerName = ""
                    var keyName = ""
                    var confirm = false

                    val listarv2 = ArrayList<String>()
                    val listatx2 = ArrayList<String>()
                    var countArr = 0

                    // markerName and keyName are reassigned for each selected verse. Every pass
                    // uses the same tapped colour, so the last values equal the first.
                    for (i in 0 until verseCount) {
                        if (sel[i] == 1) {
                            // Built-in ids are matched by name. Any other id reaches the final
                            // branch and is treated as a custom hex colour whose name key is
                            // "namemarker_<id>".
                            if (coresButton.getNomeCor()!!.contentEquals("amarelo")) {
                                markVerse("amarelo", i)
                                markerName = sharedPreferences!!.getString("MarkerAmarelo", getString(R.string.amarelo)).toString()
                                keyName = "MarkerAmarelo"
                                confirm = true
                            } else if (coresButton.getNomeCor()!!.contentEquals("azul")) {
                                markVerse("azul", i)
                                markerName = sharedPreferences!!.getString("MarkerAzul", getString(R.string.azul)).toString()
                                keyName = "MarkerAzul"
                                confirm = true
                            } else if (coresButton.getNomeCor()!!.contentEquals("verde")) {
                                markVerse("verde", i)
                                markerName = sharedPreferences!!.getString("MarkerVerde", getString(R.string.verde)).toString()
                                keyName = "MarkerVerde"
                                confirm = true
                            } else if (coresButton.getNomeCor()!!.contentEquals("vermelho")) {
                                markVerse("vermelho", i)
                                markerName = sharedPreferences!!.getString("MarkerVermelho", getString(R.string.vermelho)).toString()
                                keyName = "MarkerVermelho"
                                confirm = true
                            } else if (coresButton.getNomeCor()!!.contentEquals("laranja")) {
                                markVerse("laranja", i)
                                markerName = sharedPreferences!!.getString("MarkerLaranja", getString(R.string.laranja)).toString()
                                keyName = "MarkerLaranja"
                                confirm = true
                            } else if (coresButton.getNomeCor()!!.contentEquals("rosa")) {
                                markVerse("rosa", i)
                                markerName = sharedPreferences!!.getString("MarkerRosa", getString(R.string.rosa)).toString()
                                keyName = "MarkerRosa"
                                confirm = true
                            } else if (coresButton.getNomeCor()!!.contentEquals("roxo")) {
                                markVerse("roxo", i)
                                markerName = sharedPreferences!!.getString("MarkerRoxo", getString(R.string.roxo)).toString()
                                keyName = "MarkerRoxo"
                                confirm = true
                            } else if (coresButton.getNomeCor()!!.contentEquals("more")) {
                                // For "more", no verse is marked here. The numbers and texts of
                                // the selected verses are gathered into parallel lists in verse
                                // order.
                                listarv2.add(countArr, mModelVerses!![i].versiculo)
                                listatx2.add(countArr, mModelVerses!![i].texto)
                                countArr++
                                println("Ravelin Entrei More 2")
                                confirm = false
                            } else {
                                markVerse(coresButton.getNomeCor().toString(), i)
                                markerName = sharedPreferences!!.getString("namemarker_" + coresButton.getNomeCor(), coresButton.getNomeCor()).toString()
                                keyName = "namemarker_" + coresButton.getNomeCor()
                                confirm = true
                            }

                            // Tapping the already-selected colour clears the mark. The transparent
                            // mark overrides the colour applied just above, and confirm is turned
                            // off so no snackbar appears.
                            if (coresButton.getSelButton()) {
                                markVerse("transparent", i)
                                confirm = false
                            }
                        }
                    }

                    // The intent carries sel and the collected verses, and the activity is started
                    // before sel is reset below.
                    if (coresButton.getNomeCor()!!.contentEquals("more")) {
                        println("Ravelin Entrei More 3")
                        val intent = Intent(this@NewPlanoTexto, CoresNew::class.java)
                        intent.putExtra("radif", sel)
                        intent.putExtra("livrod", titulo)
                        intent.putExtra("capd", cap_li)
                        intent.putExtra("versiculoArray", listarv2.toTypedArray())
                        intent.putExtra("textoArray", listatx2.toTypedArray())
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, planoCode)
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, planoTab)
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, planoTabVer)
                        startActivityForResult(intent, currentWeek)
                        println("Ravelin Entrei More 4")
                        confirm = false
                    }
                    mAdapter!!.notifyDataSetChanged()
                    // Clears the selection after marking so the next tap starts with no verses
                    // selected.
                    for (j in 0 until verseCount) {
                        sel[j] = 0
                    }
                    hideControlsStatic()
                    updateAfterMarking()
                    backupManager!!.dataChanged()
                    // The snackbar is shown only when a named colour was actually applied. It is
                    // not shown for clearing, for "more", or when no verse was selected.
                    if (confirm) {
                        // Fixed copies of the current values are made for the click listener,
                        // which runs later.
                        val finalMarkerName = markerName
                        val finalKeyName = keyName
                        Snackbar.make(findViewById<CoordinatorLayout>(R.id.snack), java.lang.String.format(getString(R.string.snackmarkertext), markerName), Snackbar.LENGTH_LONG)
                                .b0(Color.WHITE).setAction(getString(R.string.eanotacoes_editar), object : View.OnClickListener {
                            override fun onClick(v: View) {
                                val builder = AlertDialog.Builder(this@NewPlanoTexto)
                                builder.w(getString(R.string.editmarker))
                                val viewInflated = layoutInflater.inflate(R.layout.coresnewdialog, null)
                                val input = viewInflated.findViewById(R.id.categoryEditText) as EditText
                                builder.x(viewInflated)
                                input.setText(finalMarkerName)

                                builder.s(getString(R.string.save), object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, whichButton: Int) {
                                        val value = input.text.toString()
                                        var valid = true

                                        // A blank name is rejected. The dialog still closes, and
                                        // the error is repeated in a snackbar.
                                        if (value.isBlank()) {
                                            valid = false
                                            input.setError(getString(R.string.new_macador_color))
                                        }
                                        if (valid) {
                                            // A custom name is saved only while its colour is
                                            // still listed in coresCustom. If the colour was
                                            // removed in the meantime, nothing is written.
                                            if (finalKeyName.startsWith("namemarker_")) {
                                                val customSet = sharedPreferences!!.getStringSet("coresCustom", HashSet())
                                                val customList = ArrayList(customSet!!)
                                                for (name in customList) {
                                                    if (finalKeyName.contentEquals("namemarker_$name")) {
                                                        editor!!.putString("namemarker_$name", value)
                                                    }
                                                }
                                            } else {
                                                editor!!.putString(finalKeyName, value)
                                            }
                                            // commit writes synchronously before the dialog
                                            // closes.
                                            editor!!.commit()
                                            dialog.dismiss()
                                        } else {
                                            Snackbar.make(findViewById<CoordinatorLayout>(R.id.snack), getString(R.string.new_macador_color), Snackbar.LENGTH_LONG).N()
                                            dialog.dismiss()
                                        }
                                    }
                                })

                                // Se sais da opção sem validação
                                builder.l(android.R.string.cancel, DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
                                builder.y()
                            }
                        }).N()
                    }
                } catch (e: Exception) {
                    // Any exception in the handler skips its remaining steps, including the
                    // selection reset and the snackbar, and is only printed.
                    println("Ravelin " + e.localizedMessage)
                }
            }
        })
    }
}
