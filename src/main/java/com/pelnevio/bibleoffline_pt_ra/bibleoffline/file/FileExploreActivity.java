package com.pelnevio.bibleoffline_pt_ra.bibleoffline.file;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevio.bibleoffline_pt_kja.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Browses the device storage to import a SQLite Bible: the chosen file is stored gzip-compressed
 * as versions/sqlite_NAME.jpg, the form the version lists show as "Bíblia Sqlite: NAME" and the
 * version switch unpacks.
 */
public class FileExploreActivity extends AppCompatActivity {

    private File current;
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explore);
        ListView list = findViewById(R.id.file_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File chosen = entries.get(position);
                if (chosen.isDirectory()) {
                    show(chosen);
                } else {
                    importFile(chosen);
                }
            }
        });
        show(Environment.getExternalStorageDirectory());
    }

    void show(File dir) {
        current = dir;
        entries.clear();
        adapter.clear();
        if (dir.getParentFile() != null && dir.getParentFile().canRead()) {
            entries.add(dir.getParentFile());
            adapter.add("..");
        }
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                entries.add(f);
                adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
        adapter.notifyDataSetChanged();
        setTitle(dir.getPath());
    }

    void importFile(File source) {
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        File versions = new File(getExternalFilesDir(null), "/" + getPackageName() + "/versions/");
        versions.mkdirs();
        File target = new File(versions, "sqlite_" + name + ".jpg");
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new GZIPOutputStream(new FileOutputStream(target))) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        } catch (IOException e) {
            target.delete();
            Toast.makeText(this, R.string.importar_erro_p6, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.importado_p6, Toast.LENGTH_LONG).show();
        finish();
    }
}
