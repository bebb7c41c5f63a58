/*
 * Lets the user choose between a bottom-menu home screen and a side-drawer home screen. The choice
 * is stored as "escolheumenu" in the "Options" preferences, where 2 means bottom and 1 means
 * drawer. Two checkboxes act as a mutually exclusive pair, and checkImages ticks the box that
 * belongs to a tapped image. openSelectedActivity saves the choice, starts the matching home
 * activity with the launching intent's extras and data, and then closes this screen. It relies on
 * editor, which is assigned in onCreate.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings

import android.app.backup.BackupManager
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer
import com.pelnevio.bibleoffline_pt_kja.R.id as ViewIds

class EscolherVersaoActivity : AppCompatActivity() {

    private var preferences: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    private var BACKUP_MANAGER: BackupManager? = null
    private var modo: Int = 0
    private var escolheumenu: Int = 1


    // Checks the box that belongs to the tapped image.
    fun checkImages(view: View) {

        // cast the view to ImageView.
        val check: ImageView = view as ImageView

        // image of the bottom menu option
        val doneImg: ImageView = findViewById(ViewIds.imgInferior)
        // This matches only when the tapped view is this same image. The other image's check below
        // does not fire.
        if (doneImg == check) {
            val chick: CheckBox = findViewById(ViewIds.cb_inferior)
            chick.isChecked = true
        }

        // image of the side drawer option
        val inCompleteImg: ImageView = findViewById(ViewIds.imgLateral)
        if (inCompleteImg == check) {
            val chick: CheckBox = findViewById(ViewIds.cb_lateral)
            chick.isChecked = true
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        BACKUP_MANAGER = BackupManager(this)

        preferences = super.getSharedPreferences("Options", MODE_PRIVATE)
        editor = preferences?.edit()

        modo = preferences?.getInt("modo", 0) ?: 0
        escolheumenu = preferences?.getInt("escolheumenu", 1) ?: 1
        // "menufirst" is written as true each time this screen is created.
        editor?.putBoolean("menufirst", true)
        editor?.apply()

        // A modo of 0 keeps the default theme. The theme must be set before setContentView so that
        // the inflated views use it.
        if (modo >= 1) {
            setTheme(ThemeHelper.themeFor(modo, false))
        }

        setContentView(R.layout.activity_escolher_versao)

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // CheckBox por linha BEGIN

        val check_box: CheckBox = findViewById(ViewIds.cb_inferior)

        // Checking one box unchecks the other. That fires the other listener with false, which
        // does nothing, so the two listeners don't loop.
        check_box.setOnCheckedChangeListener { _, b ->
            if (b) {
                val check_box2: CheckBox = findViewById(ViewIds.cb_lateral)
                check_box2.setChecked(false)
            }
        }

        val check_box2: CheckBox = findViewById(ViewIds.cb_lateral)

        check_box2.setOnCheckedChangeListener { _, b ->
            if (b) {
                val check_box3: CheckBox = findViewById(ViewIds.cb_inferior)
                check_box3.setChecked(false)
            }
        }

        // CheckBox por linha END


        val btnMain = findViewById<Button>(ViewIds.btnMain)
        btnMain.setOnClickListener { view ->

            openSelectedActivity()
        }

        // onClickListener para voltar ao aplicativo
        val doneImg: ImageView = findViewById(ViewIds.backImage)
        doneImg.setOnClickListener {
            openSelectedActivity()
        }

        // The listeners are already registered at this point, so the initial check also clears the
        // other box. Any value other than 2, including the default 1, selects the drawer.
        if (escolheumenu==2) {
            check_box.isChecked = true
        } else {
            check_box2.isChecked = true
        }



    }

    fun openSelectedActivity() {

        // The extras and data are read from the activity's own intent before the local intent
        // variable shadows that name.
        val extras = intent.extras
        val origin = intent.data

        // If cb_inferior is checked, 2 is saved and YourAppMainActivity opens. Otherwise 1 is
        // saved and the drawer activity replaces it.
        var intent = Intent(this, YourAppMainActivity::class.java)

        val check_box: CheckBox = findViewById(ViewIds.cb_inferior)

        if (check_box.isChecked) {
            editor?.putInt("escolheumenu", 2)
            editor?.apply()
        } else {
            editor?.putInt("escolheumenu", 1)
            editor?.apply()
            intent = Intent(this, YourAppMainActivityDrawer::class.java)
        }

        if (extras != null) {
            intent.putExtras(extras)
        }
        if (origin != null) {
            intent.data = origin
        }
        // The progress bar is shown just before the next activity starts and this one finishes.
        findViewById<ProgressBar>(ViewIds.progressBar5).visibility = View.VISIBLE
        startActivity(intent)
        finish()
    }


}
