package app.bible.offline.data.db.helper;

import android.content.Context;

import com.pelnevio.bibleoffline_pt_kja.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * The second version of split view: databases/second.split, which choosing a second version
 * writes. Until one is chosen it starts as a copy of the bundled version.
 */
public class SplitDatabaseHelper extends BibleDatabaseHelper {

    public SplitDatabaseHelper(Context context) {
        super(context, "second.split");
    }

    @Override
    protected InputStream source() throws IOException {
        return context.getAssets().open(context.getString(R.string.db_name));
    }
}
