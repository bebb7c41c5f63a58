package app.bible.offline.data.db.helper;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnevio.bibleoffline_pt_kja.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * The Bible database: databases/&lt;R.string.db_name&gt;, copied from the gzip asset of the same name
 * the first time, then opened. Table bible(livro, capitulo, versiculo, texto), plus titulos,
 * introducao and prefacio.
 */
public class BibleDatabaseHelper extends SQLiteOpenHelper {

    protected final Context context;
    private final String name;

    public BibleDatabaseHelper(Context context) {
        this(context, context.getString(R.string.db_name));
    }

    protected BibleDatabaseHelper(Context context, String name) {
        super(context, name, null, 1);
        this.context = context;
        this.name = name;
    }

    /** Where the database comes from: the asset of the same name. */
    protected InputStream source() throws IOException {
        return context.getAssets().open(name);
    }

    /** Copies the database into place unless it is there already. */
    public void createDatabase() throws IOException {
        if (!context.getDatabasePath(name).exists()) {
            restoreDatabase();
        }
    }

    /** Copies the database into place again, over whatever is there; gzip sources are inflated. */
    public void restoreDatabase() throws IOException {
        close();
        File out = context.getDatabasePath(name);
        out.getParentFile().mkdirs();
        try (InputStream raw = new BufferedInputStream(source()); OutputStream output = new FileOutputStream(out)) {
            raw.mark(2);
            boolean gzip = raw.read() == 0x1f && raw.read() == 0x8b;
            raw.reset();
            InputStream input = gzip ? new GZIPInputStream(raw) : raw;
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
        }
    }

    /** Checks that the copied database opens; throws SQLException when it does not. */
    public void openDatabase() throws SQLException {
        SQLiteDatabase.openDatabase(context.getDatabasePath(name).getPath(), null, SQLiteDatabase.OPEN_READONLY).close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
