/*
 * Screen that applies the same preference-driven theme as IgrejasMainActivity, then makes its
 * toolbar the action bar with a title and an up arrow. It shows a two-page ViewPager backed by
 * SectionsPagerAdapter, with a TabLayout that follows the pages. The floating button starts
 * AddEditSalaActivity. The theme is set before setContentView, and every view is looked up only
 * after the layout is inflated.
 */
package com.pelnevio.igrejas

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.igrejas.tabs.SectionsPagerAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout

class OracaoMainActivity : AppCompatActivity() {

  private var prefs: SharedPreferences? = null

  private var mode: Int = 0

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
    // When the key is absent, getInt returns 0, which leaves the manifest theme in place.
    this.mode = prefs?.getInt("modo", 0) ?: 0
    prefs?.getString("versaob", getString(R.string.versaob))

    if (mode >= 1) {
      setTheme(ThemeHelper.themeFor(mode, true))
    }

    setContentView(com.pelnevio.bibleoffline_pt_kja.igrejas.R.layout.activity_cadastro_igreja)

    try {
      val toolbar = findViewById<Toolbar>(com.pelnevio.bibleoffline_pt_kja.igrejas.R.id.toolbar)
      setSupportActionBar(toolbar)
      val ab = supportActionBar
      if (ab != null) {
        ab.setTitle(getString(com.pelnevio.bibleoffline_pt_kja.igrejas.R.string.relogiooracao))
        ab.setHomeButtonEnabled(true)
        ab.setDisplayHomeAsUpEnabled(true)
      }
    } catch (e: Exception) {
    }

    // The pager's fragments are managed by this activity's supportFragmentManager, and the adapter
    // also takes this context so it can resolve tab titles.
    val sectionsPagerAdapter = SectionsPagerAdapter(this, supportFragmentManager)
    val viewPager = findViewById<ViewPager>(com.pelnevio.bibleoffline_pt_kja.igrejas.R.id.view_pager)
    viewPager.adapter = sectionsPagerAdapter
    val tabs = findViewById<TabLayout>(com.pelnevio.bibleoffline_pt_kja.igrejas.R.id.tabs)
    // setupWithViewPager builds one tab per adapter page, titles it with getPageTitle, and keeps
    // tab selection and page position in step in both directions.
    tabs.setupWithViewPager(viewPager)

    val fab = findViewById<FloatingActionButton>(com.pelnevio.bibleoffline_pt_kja.igrejas.R.id.fab)
    fab.setOnClickListener {
      val intent = Intent(this, AddEditSalaActivity::class.java)
      startActivity(intent)
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      // The up arrow enabled above routes here. It is handled as a back press and consumed by
      // returning true.
      android.R.id.home -> {
        onBackPressed()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }
}
