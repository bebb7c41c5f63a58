/*
 * Shows a reader's progress through one reading plan and lets them jump back or forward in it. The
 * plan key, title and optional model list come from the launching intent. The current day comes
 * from the start time stored in the "Options" preferences under plan + "_date", and read flags
 * live under plan_day_reading keys. Day count comes from an intent extra when a model list was
 * passed, otherwise from a string-array resource named after the plan key, which stays open until
 * onDestroy. Every exit returns a result: a tapped missed day gives RESULT_OK with its
 * tabPosition, while the today and advance buttons rewrite the start date and return code 365 with
 * restart set.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.app.backup.BackupManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.TypedArray
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.adapters.PlanAdapter
import com.google.firebase.firestore.FirebaseFirestore
import app.model.ListItemInfo
import app.model.PlanDayItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CheckPlanoActivity : AppCompatActivity() {
    /**
     * Whole days from the plan's start to today, both cut to start of day; not capped to the plan
     * length.
     */
    private var daysSince = 0
    private lateinit var prefs: SharedPreferences
    /**
     * Editor on the "Options" file; every write below is followed by apply, so saves happen
     * asynchronously.
     */
    private var prefsEditor: SharedPreferences.Editor? = null
    /**
     * Theme mode from preferences; 0 keeps the default theme, 1 or more picks one through
     * ThemeHelper.
     */
    private var modo = 0
    /**
     * Plan key; it prefixes every preference key used here and names the array resource looked up
     * by name.
     */
    var planoAtivo = "all365day"
        private set
    private var planoTitulo: String? = null
    private lateinit var dataInicialPlano: Date
    /**
     * Zero-based current day, daysSince capped at lastDay; a 365-day plan started 400 days ago
     * gives 364.
     */
    private var todayIndex = 0
    /**
     * Same value as todayIndex; days after it are labelled but neither counted nor listed as
     * missed.
     */
    var todayLimit = 0
        private set
    private var lastDay = 0
    var nplanos = 0
        private set
    /**
     * Only tested for null, to choose where the day count comes from.
     */
    private var planoObj: ArrayList<ListItemInfo>? = null
    /**
     * One entry per day, each a ";"-separated list of readings; stays null when a model list was
     * passed.
     */
    var planoArray: TypedArray? = null
        private set
    /**
     * One "day N - date" label per plan day, offered by the advance dialog.
     */
    val listaDiasValores: MutableList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        BackupManager(this)
        prefs = getSharedPreferences("Options", MODE_PRIVATE)
        prefsEditor = prefs.edit()
        prefs.getBoolean("compra_noads", false)
        modo = prefs.getInt("modo", 0)
        prefs.getString("versaob", getString(R.string.versaob))

        // The theme must be set before setContentView so the inflated views use it.
        if (modo >= 1) {
            setTheme(ThemeHelper.themeFor(modo, true))
        }

        setContentView(R.layout.activity_check_plano)

        val intent = intent
        planoAtivo = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO) ?: "all365day"
        intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_IMAGE)
        planoTitulo = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO)
        intent.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, 0)
        planoObj = intent.getParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL)

        val tvTitle: TextView = findViewById(R.id.check_title)
        tvTitle.text = planoTitulo

        val timeToday = System.currentTimeMillis()
        val today = Date(timeToday)

        // With no stored start time, today is the default, so daysSince is 0 and the plan counts
        // as starting today.
        val timeStart = prefs.getLong(planoAtivo + "_date", today.time)
        dataInicialPlano = Date(timeStart)
        daysSince = ThemeHelper.daysBetween(ThemeHelper.startOfDay(dataInicialPlano), ThemeHelper.startOfDay(today))

        val locale: Locale = Locale.getDefault()
        val sdf = SimpleDateFormat("dd MMM yyyy", locale)
        SimpleDateFormat("dd MMM", locale)

        val strArray = resources
        // With a model list the length is EXTRA_PLANO_QTD (default 0) and planoArray is left null.
        if (planoObj!= null) {
            nplanos = intent.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_QTD,0)
            lastDay = nplanos - 1
        } else {
            // getIdentifier resolves the array resource whose name equals the plan key.
            planoArray = strArray.obtainTypedArray(strArray.getIdentifier(planoAtivo, "array", packageName))
            val stringCOD = strArray.obtainTypedArray(R.array.string_cod)
            val tamanho = stringCOD.length()
            for (i in 0 until tamanho) {
                val plano = stringCOD.getString(i)!!
                if (plano.contentEquals(planoAtivo)) {}
            }
            stringCOD.recycle()
            nplanos = planoArray?.length() ?: 0
            lastDay = (planoArray?.length() ?: 0) - 1
        }
        todayIndex = if (daysSince > lastDay) lastDay else daysSince
        todayLimit = todayIndex
        var diasConcluidos = 0
        var tempDiasConcluidos = 0
        val diasFaltantes = ArrayList<PlanDayItem>()
        // Only the "_0" flag, a day's first reading, decides whether a day counts as read. Today
        // adds to diasConcluidos when read but is never listed as missed. With todayLimit 3, days
        // 0 and 2 read and days 1 and 3 unread, tempDiasConcluidos is 2, diasConcluidos is 2 and
        // only day 1 is missed.
        for (i in 0 until nplanos) {
            val calendar = ThemeHelper.addDays(dataInicialPlano, i)

            // Built from the day string, the 1-based day number and the date start + i days.
            val dateEntry = String.format("%s %s - %s", getString(R.string.day), i+1, sdf.format(calendar))
            listaDiasValores.add(dateEntry)
            if (i > todayLimit) continue
            if (prefs.getBoolean(planoAtivo + "_" + i + "_0",false)) {
                if (i < todayLimit) tempDiasConcluidos++
                diasConcluidos++
            } else if (i<todayLimit) {
                diasFaltantes.add(PlanDayItem(sdf.format(calendar), String.format("%s %s", getString(R.string.day), i+1), planoAtivo + "_" + i + "_0", planoAtivo, planoArray, i))
            }
        }
        // The done count excludes today. With todayLimit 3 and days 0 to 2 read, 3 >= 3 shows the
        // no-missed-days text.
        if (tempDiasConcluidos>=todayLimit) {
            val tvSubtitleMissedDays: TextView = findViewById(R.id.check_misseddays)
            tvSubtitleMissedDays.text = getString(R.string.diasemdiaplano)
        } else {
            val tvSubtitleMissedDays: TextView = findViewById(R.id.check_misseddays)
            tvSubtitleMissedDays.text = String.format( getString(R.string.check_misseddays), diasFaltantes.size)
        }

        // Percent of all plan days read, rounded down by integer division; 5 read of 365 gives 1.
        val progressTotal = diasConcluidos * 100 / nplanos
        val tvSubtitle: TextView = findViewById(R.id.check_subtitle)
        // Shows the 1-based current day, the total days and the percent.
        tvSubtitle.text = String.format( getString(R.string.check_subtitle),todayIndex+1, lastDay+1, progressTotal)

        val progressBar: ProgressBar = findViewById(R.id.progressBar4)
        progressBar.progress = progressTotal

        val dataInicialStr = sdf.format(dataInicialPlano)
        val tvDateStart: TextView = findViewById(R.id.check_datestart)
        tvDateStart.text = String.format(getString(R.string.check_datestart), dataInicialStr)

        // The end date is the start date plus lastDay days.
        val dataFinalStr = sdf.format(ThemeHelper.addDays(dataInicialPlano, lastDay))
        val tvDateEnd: TextView = findViewById(R.id.check_dateend)
        tvDateEnd.text = String.format(getString(R.string.check_dateend), dataFinalStr)

        val myList: RecyclerView = findViewById(R.id.check_recyclerview)
        myList.setHasFixedSize(true)

        // A one-span GridLayoutManager is a LinearLayoutManager subclass, giving a single vertical
        // column.
        var mLayoutManager :LinearLayoutManager = GridLayoutManager(this, 1)
        mLayoutManager.setOrientation(RecyclerView.VERTICAL)

        myList.layoutManager = mLayoutManager
        val itemDecoration: DividerItemDecoration = DividerItemDecoration(this, mLayoutManager.getOrientation())
        findViewById<RecyclerView>(R.id.check_recyclerview).addItemDecoration(itemDecoration)

        // Tapping a missed day hands its dia_plano back as tabPosition with RESULT_OK and closes
        // the screen.
        myList.adapter = PlanAdapter(diasFaltantes, this) { dias, tab ->
            Log.v("CheckPlano", dias?.checkBoxId + " $tab")
            // end activity with result

            val resultIntent = Intent()
            resultIntent.putExtra("tabPosition", dias?.dia_plano)
            setResult(RESULT_OK, resultIntent)
            finish()
        }

        val botaoHoje: Button = findViewById(R.id.check_today)
        // Moves the start date so the earliest unread day before today becomes today's day. If day
        // 2 is the first unread one, the start becomes today minus 2 days. When all earlier days
        // are read, the start date is left alone. Both cases return 365 with restart.
        botaoHoje.setOnClickListener {

            // restart the plan from the first unread day before today
            for (i in 0 until nplanos) {
                // Only days before today are searched.
                if (i >= todayLimit) continue
                val checked = prefs.getBoolean(planoAtivo + "_" + i + "_" + 0, false)
                if (!checked) {
                    val cal = ThemeHelper.addDays(today, i * -1)
                    prefsEditor?.putLong(planoAtivo + "_date", cal.time)
                    prefsEditor?.apply()
                    break
                }
            }
            val resultIntent = Intent()
            resultIntent.putExtra("restart", true)
            setResult(365, resultIntent)
            finish()

        }
        val botaoAtrasar: Button = findViewById(R.id.check_advance)
        botaoAtrasar.setOnClickListener {

            // The dialog lists every plan day. Picking index item marks all readings of days 0 to
            // item as read and sets the start to today minus item days, so the picked day becomes
            // today's.
            val alt_bld = AlertDialog.Builder(this)
            val items = listaDiasValores.toList()
            val adapter = ArrayAdapter(this, android.R.layout.select_dialog_item, items)
            alt_bld.setNegativeButton(getString(android.R.string.cancel)) { opt, _ -> opt.dismiss() }
            alt_bld.setTitle(getString(R.string.diasemdiaplanoAdianTitle))
            alt_bld.setAdapter(adapter) { _, item ->

                // mark every day up to the chosen one as read and move the start date accordingly
                for (i in 0 until nplanos) {
                    // For these plans, a day's reading count is the field count of Firestore
                    // document planos/<plan>/dias/<day padded to three digits>, so day 7 reads
                    // "007". The flags are written in the success callback, which runs once the
                    // read completes and can be after finish.
                    if (planoAtivo.startsWith("internet_")) {
                        val db = FirebaseFirestore.getInstance()
                        val docRef = db.collection("planos").document(planoAtivo).collection("dias").document(i.toString().padStart(3,'0'))
                        docRef.get().addOnSuccessListener { documentSnapshot ->
                            if (documentSnapshot != null) {
                                val data = documentSnapshot.data
                                val numLeituras = data?.size ?: 0
                                for (j in 0 until numLeituras) {
                                    try {
                                        prefsEditor?.putBoolean(planoAtivo + "_" + i + "_" + j, true)
                                        prefsEditor?.apply()
                                    } catch (e: Exception) {}
                                }
                            }
                        }.addOnFailureListener { exception ->
                        }
                    } else {
                        // The reading count is the number of ";"-separated parts, so "a;b;c" sets
                        // flags _0 to _2.
                        val temp = planoArray?.getString(i)
                        val vers = temp?.split(";")?.toTypedArray()!!

                        for (j in vers.indices) {
                            prefsEditor?.putBoolean(planoAtivo + "_" + i + "_" + j, true)
                            prefsEditor?.apply()
                        }
                    }

                    // Days before item get their flags and the loop goes on; day item also gets
                    // its flags, then the start is moved and the loop stops.
                    if (i != item) continue
                    val cal = ThemeHelper.addDays(today, i * -1)
                    Log.v("CheckPlano", today.getTime().toString())
                    Log.v("CheckPlano", cal.getTime().toString())
                    prefsEditor?.putLong(planoAtivo + "_date", cal.getTime())
                    prefsEditor?.apply()
                    break
                }
                // The same restart result as the today button, sent right after a pick.
                val resultIntent = Intent()
                resultIntent.putExtra("restart", true)
                setResult(365, resultIntent)
                finish()
            }
            alt_bld.show()

        }

    }

    override fun onDestroy() {
        // Frees the typed array obtained in onCreate; clearing the field leaves later readers with
        // null.
        planoArray?.recycle()
        planoArray = null
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home or up arrow takes the same path as the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
