package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper

/**
 * The SAL course for someone who is neither teacher nor student yet (started by the home screens'
 * SAL menu and /gepsal/ links): what the course is, and the way to become a teacher (SalFormActivity).
 */
class SalIntroActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mode = getSharedPreferences("Options", Context.MODE_PRIVATE).getInt("modo", 0)
        if (mode >= 1) {
            setTheme(ThemeHelper.themeFor(mode, true))
        }
        setContentView(R.layout.activity_sal_intro)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Button>(R.id.salIntroProfessor).setOnClickListener {
            startActivity(Intent(this, SalFormActivity::class.java))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
