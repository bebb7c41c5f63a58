/*
 * Shows the verses a SAL question cites. onCreate reads the book code, chapter and verse or range
 * from the intent extras, builds the title from the book name in the chosen version, and reads the
 * verses read-only from the Bible database, one per line as "number. text". When no row matches, a
 * not-found message is shown instead.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.bible.offline.data.db.helper.BibleDatabaseHelper
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper

/**
 * The Bible text a SAL question cites: extras bibleoffline.sal.LIVRO (book code, "43N"),
 * bibleoffline.sal.CAP and bibleoffline.sal.VER ("16" or a range "16-18"), read from the Bible database.
 */
class TextoBiblicoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("Options", Context.MODE_PRIVATE)
        val mode = prefs.getInt("modo", 0)
        if (mode >= 1) {
            setTheme(ThemeHelper.themeFor(mode, true))
        }
        setContentView(R.layout.activity_texto_biblico)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val livro = intent.getStringExtra("bibleoffline.sal.LIVRO") ?: "01O"
        val cap = intent.getStringExtra("bibleoffline.sal.CAP") ?: "1"
        val ver = intent.getStringExtra("bibleoffline.sal.VER") ?: "1"
        // "16-18" gives first 16 and last 18; "16" gives first and last 16; an unreadable first
        // number falls back to 1.
        val range = ver.split("-")
        val first = range[0].trim().toIntOrNull() ?: 1
        val last = range.getOrNull(1)?.trim()?.toIntOrNull() ?: first

        val bookNames = ThemeHelper.bookNames(prefs.getString("versaob", getString(R.string.versaob)), this)
        val index = ThemeHelper.bookIndex(livro)
        // If the index falls outside the name list, the raw book code is shown in the title.
        val bookName = if (index in bookNames.indices) bookNames[index] else livro
        findViewById<TextView>(R.id.textoTitulo).text = String.format("%s %s:%s", bookName, cap, ver)

        val helper = BibleDatabaseHelper(applicationContext)
        // Called before the database file is opened by path below.
        helper.createDatabase()
        val text = StringBuilder()
        val db = SQLiteDatabase.openDatabase(getDatabasePath(getString(R.string.db_name)).path, null, SQLiteDatabase.OPEN_READONLY)
        db.rawQuery(
            "SELECT versiculo, texto FROM bible WHERE livro = ? AND capitulo = ? AND versiculo BETWEEN ? AND ? ORDER BY versiculo",
            arrayOf(livro, cap, first.toString(), last.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Newline only between rows, so the text neither starts nor ends with an empty
                // line.
                if (text.isNotEmpty()) text.append('\n')
                text.append(cursor.getInt(0)).append(". ").append(cursor.getString(1))
            }
        }
        db.close()
        findViewById<TextView>(R.id.textoBiblico).text =
            if (text.isEmpty()) getString(R.string.sal_texto_nao_encontrado) else text.toString()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
