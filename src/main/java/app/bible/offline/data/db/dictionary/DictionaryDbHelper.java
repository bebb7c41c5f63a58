/*
 * Gives the dictionary database a downloaded file in the app's files directory as its source
 * instead of a bundled asset. download() returns the first existing file among the DOWNLOADS
 * names, or null when there is none. isDatabaseAvailable() reports whether such a file exists, and
 * source() opens it for the inherited restoreDatabase copy, which inflates it if it is gzip.
 */
package app.bible.offline.data.db.dictionary;

import android.content.Context;

import app.bible.offline.data.db.helper.BibleDatabaseHelper;

import com.pelnevio.bibleoffline_pt_kja.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The downloaded Bible dictionary, table dicionario(termo, descricao): the file that the
 * dictionary screen downloads into filesDir, copied into databases/&lt;R.string.db_dicionario&gt;.
 */
public class DictionaryDbHelper extends BibleDatabaseHelper {

    /**
     * Checked in this order, and the first name that exists wins.
     */
    private static final String[] DOWNLOADS = {"libplayservices.jpg", "libplayservicesPT.jpg"};

    public DictionaryDbHelper(Context context) {
        super(context, context.getString(R.string.db_dicionario));
    }

    private File download() {
        for (String name : DOWNLOADS) {
            File file = new File(context.getFilesDir(), name);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /** Whether the dictionary has been downloaded. */
    public boolean isDatabaseAvailable() {
        return download() != null;
    }

    @Override
    protected InputStream source() throws IOException {
        File file = download();
        if (file == null) {
            // Turns a missing download into an IOException, so createDatabase and restoreDatabase
            // fail instead of copying nothing.
            throw new IOException("dictionary not downloaded");
        }
        return new FileInputStream(file);
    }
}
