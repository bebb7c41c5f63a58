/*
 * Runs a verse search over the bundled Bible database and lists the hits. search turns the stored
 * search settings into a LIKE query, optionally narrows the rows with whole-word regular
 * expressions and fills four parallel lists; onCreate then prefixes each text with its book name
 * and reference and shows them. A tap stores that verse in the preferences and starts the main
 * screen.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import app.bible.offline.data.db.helper.BibleDatabaseHelper;

/**
 * The verses that match the search NewBuscaActivity set up in the "Options" preferences:
 * "textpesq" = the words, "pconf" = where (0 whole Bible, 1 Old Testament, 2 New Testament,
 * 3 the book "plivro"), "switchincompletos" = parts of words match too, "switchinorder" = the
 * words in the order typed. A tap on a row opens the main screen at that verse.
 */
public class BuscaResultActivity extends AppCompatActivity {

    /**
     * Parallel lists: index i of each describes the same hit, so search must add to all four
     * together.
     */
    final List<String> books = new ArrayList<>();
    final List<Integer> chapters = new ArrayList<>();
    final List<Integer> verses = new ArrayList<>();
    final List<String> rows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_busca_result);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final SharedPreferences prefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        String query = prefs.getString("textpesq", "").trim();
        setTitle(query);
        String version = prefs.getString("versaob", getString(R.string.versaob));
        String[] names = ThemeHelper.bookNames(version, this);
        search(query, prefs.getInt("pconf", 0), prefs.getString("plivro", "01O"),
                prefs.getBoolean("switchincompletos", true), prefs.getBoolean("switchinorder", true));
        for (int i = 0; i < books.size(); i++) {
            // Turns each text into a labelled row, e.g. code "01O", chapter 1, verse 3 gives the
            // book's name in the chosen version, then "1:3", two spaces and the verse.
            rows.set(i, names[ThemeHelper.bookIndex(books.get(i))] + " " + chapters.get(i) + ":" + verses.get(i) + "  " + rows.get(i));
        }
        ((TextView) findViewById(R.id.buscaCount)).setText(getResources().getQuantityString(R.plurals.busca_resultados, rows.size(), rows.size()));
        ListView list = findViewById(R.id.buscaList);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // commit writes synchronously, so the chosen verse is stored before the next
                // screen starts; dataChanged then tells the system backup that the preferences
                // changed.
                prefs.edit().putString("livro", books.get(position)).putInt("cap", chapters.get(position))
                        .putInt("ver", verses.get(position)).commit();
                new BackupManager(BuscaResultActivity.this).dataChanged();
                // The main screen by name (as the drawer names the hymnal's screens): "escolheumenu" 1,
                // the default, is the drawer variant.
                Intent intent = new Intent().setClassName(BuscaResultActivity.this, prefs.getInt("escolheumenu", 1) == 1
                        ? "com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer"
                        : "com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity");
                startActivity(intent);
            }
        });
    }

    /** Fills books/chapters/verses/rows with the matching verses, in Bible order. */
    void search(String query, int range, String book, boolean partial, boolean inOrder) {
        String[] words = query.toLowerCase(Locale.getDefault()).split("\\s+");
        // An empty query (already trimmed by the caller) adds no rows, so the list and the count
        // show zero.
        if (query.isEmpty()) return;
        List<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        if (inOrder) {
            where.append("texto like ?");
            // With order kept, one pattern joins the words by wildcards, e.g. "amor de Deus"
            // becomes "%amor%de%Deus%", so other text may stand between them; the regex below
            // narrows that when whole words are required.
            args.add("%" + query.replaceAll("\\s+", "%") + "%");
        } else {
            // Otherwise each word gets its own LIKE, joined with "and", e.g. "amor Deus" gives two
            // conditions that may match in any order in the verse.
            for (String word : words) {
                if (where.length() > 0) where.append(" and ");
                where.append("texto like ?");
                args.add("%" + word + "%");
            }
        }
        // Codes ending in O or N select the Old or New Testament; range 3 binds the given book
        // code, and any other value, such as 0, adds no condition.
        if (range == 1) where.append(" and livro like '%O'");
        if (range == 2) where.append(" and livro like '%N'");
        if (range == 3) {
            where.append(" and livro = ?");
            args.add(book);
        }
        // Whole words only: the phrase (or each word) must not stand inside a longer word.
        StringBuilder wordPattern = new StringBuilder();
        // Words are quoted so symbols in the query match literally, and joined by \W+, so in the
        // phrase form they must follow each other separated only by non-word characters.
        for (String word : words) {
            if (wordPattern.length() > 0) wordPattern.append("\\W+");
            wordPattern.append(Pattern.quote(word));
        }
        Pattern phrase = wholeWord(wordPattern.toString());
        BibleDatabaseHelper dbHelper = new BibleDatabaseHelper(this);
        Cursor cursor = null;
        try {
            dbHelper.createDatabase();
            cursor = dbHelper.getReadableDatabase().rawQuery(
                    "select livro, capitulo, versiculo, texto from bible where " + where
                            + " order by livro, capitulo, versiculo", args.toArray(new String[0]));
            while (cursor.moveToNext()) {
                // Markup is removed before matching and display, so tags neither block whole-word
                // matches nor appear in the rows.
                String text = cursor.getString(3).replace("\ufffd", "\u00e0").replace("{~}", "").replaceAll("<[^>]*>", "");
                // With partial true every LIKE hit is kept; otherwise the phrase, or each word on
                // its own, must stand as a whole word, e.g. "Deus" matches "Deus," but not
                // "Deuses".
                if (!partial && !(inOrder ? phrase.matcher(text).find() : allWholeWords(text, words))) continue;
                books.add(cursor.getString(0));
                chapters.add(cursor.getInt(1));
                verses.add(cursor.getInt(2));
                rows.add(text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            dbHelper.close();
        }
    }

    private static Pattern wholeWord(String pattern) {
        // The lookarounds reject a match touching a letter or digit on either side; matching
        // ignores case, accented letters included.
        return Pattern.compile("(?<![\\p{L}\\p{N}])" + pattern + "(?![\\p{L}\\p{N}])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    private static boolean allWholeWords(String text, String[] words) {
        for (String word : words) {
            if (!wholeWord(Pattern.quote(word)).matcher(text).find()) return false;
        }
        return true;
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
