/*
 * Shows the screen that OracaoMainActivity's floating button opens. It installs the layout's
 * toolbar as the action bar and gives the floating button the shared SnackbarListener.
 */
package com.pelnevio.igrejas

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.pelnevio.bibleoffline_pt_kja.igrejas.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

class AddEditSalaActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_add_edit_sala)

    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    setSupportActionBar(toolbar)

    val fab = findViewById<FloatingActionButton>(R.id.fab)
    fab.setOnClickListener(SnackbarListener)
  }
}
