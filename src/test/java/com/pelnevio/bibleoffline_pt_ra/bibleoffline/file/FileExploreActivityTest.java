/*
 * Checks that picking a SQLite database in the file browser imports it. The import stores the file
 * gzip-compressed under the app's versions folder, gives it a sqlite_ prefix, and closes the
 * screen. The test writes a small file whose bytes start with the SQLite header text and finds its
 * row by name in the browser's list. It then clicks the row, decompresses the stored copy, and
 * compares it byte for byte with the source.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ListView;

import com.pelnevio.bibleoffline_pt_kja.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class FileExploreActivityTest {

    @Test
    public void choosingASqliteFileStoresItAsAnImportedVersion() throws Exception {
        byte[] db = "SQLite format 3\0 sample bible".getBytes("UTF-8");
        // The file goes in the root of external storage, where the browser lists it when it opens.
        File source = new File(Environment.getExternalStorageDirectory(), "minha.db3");
        source.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(db);
        }

        FileExploreActivity screen = Robolectric.buildActivity(FileExploreActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.file_list);
        // The adapter items are bare file names, so the row whose item equals "minha.db3" is the
        // one clicked.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("minha.db3".equals(list.getAdapter().getItem(i))) row = i;
        }
        list.performItemClick(null, row, row);

        // The expected path joins the app's external files directory, the package name and
        // versions/sqlite_minha.jpg, a name built from the source name without its .db3 extension.
        File imported = new File(screen.getExternalFilesDir(null),
                "/" + screen.getPackageName() + "/versions/sqlite_minha.jpg");
        assertTrue(imported.exists());
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The stored copy is read through GZIPInputStream, so it must be a valid gzip stream that
        // holds the original bytes.
        try (InputStream in = new GZIPInputStream(new FileInputStream(imported))) {
            byte[] buf = new byte[256];
            int n;
            while ((n = in.read(buf)) > 0) copy.write(buf, 0, n);
        }
        assertArrayEquals(db, copy.toByteArray());
        assertTrue(screen.isFinishing());
    }
}
