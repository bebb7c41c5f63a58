/*
 * Entry screen that reads the shared "Options" preferences and applies a theme chosen by the
 * stored "modo" value. It then inflates its layout and opens OracaoMainActivity when the floating
 * button is tapped. The theme has to be set before setContentView so that the inflated views use
 * it.
 */
package com.pelnevio.igrejas

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.google.android.material.floatingactionbutton.FloatingActionButton

class IgrejasMainActivity : AppCompatActivity() {

  private var prefs: SharedPreferences? = null

  private var mode: Int = 0

  /**
   * SplitCompat.install runs right after the base context is attached, so that code and resources
   * from on-demand feature modules can be reached from this activity.
   */
  override fun attachBaseContext(newBase: Context) {
    super.attachBaseContext(newBase)
    com.google.android.play.core.splitcompat.SplitCompat.install(this)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    BackupManager(this)

    prefs = getSharedPreferences("Options", Context.MODE_PRIVATE)
    prefs?.edit()
    prefs?.getBoolean("compra_noads", false)
    this.mode = prefs?.getInt("modo", 0) ?: 0
    prefs?.getString("versaob", getString(R.string.versaob))

    // Mode 0 keeps the manifest theme, and any value of 1 or more is mapped to a theme by
    // ThemeHelper.themeFor.
    if (mode >= 1) {
      setTheme(ThemeHelper.themeFor(mode, true))
    }

    setContentView(com.pelnevio.bibleoffline_pt_kja.igrejas.R.layout.activity_igrejas_main)

    val fab = findViewById<FloatingActionButton>(com.pelnevio.bibleoffline_pt_kja.igrejas.R.id.fab_oracao)
    fab.setOnClickListener {
      val intent = Intent(this, OracaoMainActivity::class.java)
      startActivity(intent)
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      android.R.id.home -> {
        onBackPressed()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }
}
