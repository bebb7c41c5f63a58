/*
 * Robolectric tests of the bundled database helpers. The Bible helper's database answers the
 * reader's chapter and chapter-count queries. The split helper starts with the main text and shows
 * a version once one is written over its file. The dictionary helper reports itself unavailable
 * until its file is in filesDir. Each test calls createDatabase and then openDatabase before it
 * queries.
 */
package app.bible.offline.data.db.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import app.bible.offline.data.db.dictionary.DictionaryDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class BibleDatabaseHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the first matching row without checking the result of moveToFirst, so it expects the
     * verse to exist.
     */
    private static String verse(SQLiteDatabase db, String book, String chapter, String verse) {
        try (Cursor c = db.query("bible", new String[]{"texto"}, "livro = ? and capitulo = ? and versiculo = ?",
                new String[]{book, chapter, verse}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void readerQueriesAChapterInOrderAndTheChapterCount() throws Exception {
        BibleDatabaseHelper helper = new BibleDatabaseHelper(context);
        helper.createDatabase();
        helper.openDatabase();
        SQLiteDatabase db = helper.getWritableDatabase();
        // As the reader queries them: a chapter's verses, and the chapters of a book.
        try (Cursor c = db.query("bible", new String[]{"versiculo", "texto"}, "livro=? and capitulo=?",
                new String[]{"43N", "1"}, null, null, "versiculo")) {
            // The fixture holds three verses in book 43N, chapter 1. Ordering by versiculo must
            // give 1, 2, 3 in turn.
            assertEquals(3, c.getCount());
            int expected = 1;
            while (c.moveToNext()) {
                assertEquals(expected++, c.getInt(0));
            }
        }
        // Grouping by capitulo gives one row per chapter, so the row count is the book's chapter
        // count: two for 19O in the fixture.
        try (Cursor c = db.query("bible", new String[]{"capitulo"}, "livro = ?", new String[]{"19O"}, "capitulo", null, null)) {
            assertEquals(2, c.getCount());
        }
        helper.close();
    }

    @Test
    public void splitStartsAsTheBundledVersionAndShowsAnInstalledOne() throws Exception {
        BibleDatabaseHelper main = new BibleDatabaseHelper(context);
        main.createDatabase();
        SplitDatabaseHelper split = new SplitDatabaseHelper(context);
        split.createDatabase();
        split.openDatabase();
        // Before any version is chosen, the split database holds the bundled text, so verse 01O
        // 1:1 reads the same through both helpers.
        assertEquals(verse(main.getWritableDatabase(), "01O", "1", "1"), verse(split.getWritableDatabase(), "01O", "1", "1"));
        // The split helper is closed before its file is replaced, so the next getWritableDatabase
        // opens the file again.
        split.close();
        // Choosing a second version writes it over second.split (gzip, as downloaded).
        try (InputStream in = new java.util.zip.GZIPInputStream(context.getAssets().open("versions/arc.jpg"));
             OutputStream out = new FileOutputStream(context.getDatabasePath("second.split"))) {
            // Copies in 4 KB chunks until read signals the end of the stream.
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        // The split helper now reads the written version, whose first verse differs from the
        // bundled one.
        assertNotEquals(verse(main.getWritableDatabase(), "01O", "1", "1"), verse(split.getWritableDatabase(), "01O", "1", "1"));
    }

    @Test
    public void dictionaryOpensOnlyOnceDownloaded() throws Exception {
        DictionaryDbHelper dictionary = new DictionaryDbHelper(context);
        // Nothing has been copied into filesDir yet, so the helper reports the dictionary as
        // missing.
        assertFalse(dictionary.isDatabaseAvailable());
        try (InputStream in = context.getAssets().open("libplayservices.jpg");
             OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "libplayservices.jpg"))) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        // Once the file exists under that name, availability turns true and the usual
        // create-then-open sequence succeeds.
        assertTrue(dictionary.isDatabaseAvailable());
        dictionary.createDatabase();
        dictionary.openDatabase();
        try (Cursor c = dictionary.getWritableDatabase().query("dicionario", new String[]{"termo"}, null, null, null, null, "termo")) {
            // The fixture has four terms, and ordering by termo puts Abraão first.
            assertEquals(4, c.getCount());
            c.moveToFirst();
            assertEquals("Abraão", c.getString(0));
        }
    }
}
