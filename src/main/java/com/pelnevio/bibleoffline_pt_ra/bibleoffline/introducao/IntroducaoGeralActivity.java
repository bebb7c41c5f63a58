/*
 * Shows one book's introduction. It takes the book code from the launching Intent and titles the
 * screen with that book's name in the chosen Bible version. It then reads the introduction's HTML
 * from the bundled database's introducao table. If no row matches, or any database step throws,
 * the screen shows the empty-introduction string instead. The action bar's up arrow only finishes
 * the activity.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.introducao;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;

import app.bible.offline.data.db.helper.BibleDatabaseHelper;

/**
 * A book's introduction (extra "livro" = book code), from the Bible database's introducao table.
 */
public class IntroducaoGeralActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introducao_geral);
        String book = getIntent().getStringExtra("livro");
        // With no "livro" extra the screen falls back to the code "01O", so the lookups below
        // never get a null book.
        if (book == null) book = "01O";
        String version = getSharedPreferences("Options", Context.MODE_PRIVATE).getString("versaob", getString(R.string.versaob));
        setTitle(ThemeHelper.bookNames(version, this)[ThemeHelper.bookIndex(book)]);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // This default stays when the table has no row for the book or the database work throws.
        String text = getString(R.string.introducao_vazia);
        BibleDatabaseHelper dbHelper = new BibleDatabaseHelper(this);
        try {
            dbHelper.createDatabase();
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select texto from introducao where livro = ?", new String[]{book});
            try {
                // Only the first matching row is read.
                if (cursor.moveToFirst()) text = cursor.getString(0);
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The helper is closed on every path, after the cursor has been closed.
            dbHelper.close();
        }
        ((TextView) findViewById(R.id.introducaoText)).setText(Html.fromHtml(text));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
