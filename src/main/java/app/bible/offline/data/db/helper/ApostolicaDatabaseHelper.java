package app.bible.offline.data.db.helper;

import android.content.Context;

import com.pelnevio.bibleoffline_pt_kja.R;

/** The apostolica version's database: databases/&lt;R.string.db_apostolica&gt; from its gzip asset. */
public class ApostolicaDatabaseHelper extends BibleDatabaseHelper {

    public ApostolicaDatabaseHelper(Context context) {
        super(context, context.getString(R.string.db_apostolica));
    }
}
