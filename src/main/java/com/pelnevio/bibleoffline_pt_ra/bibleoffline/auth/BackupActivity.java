/*
 * Copies selected entries of the app's "Options" preferences to and from the signed-in user's node
 * in Firebase Realtime Database. isBackedUp decides which keys take part, both when writing and
 * when reading back, and only String values pass either way. Each button resolves the node afresh
 * through backupRef, which closes the screen when no user is signed in; the outcome is reported
 * later in statusView, once Firebase answers.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.auth;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Backs up the signed-in user's notes ("anotacoes_*"), verse colours ("cores_*") and bookmarks
 * ("bookmark_*") from the "Options" preferences to users/&lt;uid&gt;/backup, and restores them.
 * Opened from the profile and the drawer only with a signed-in user.
 */
public class BackupActivity extends AppCompatActivity {

    /**
     * A key takes part when it starts with any of these prefixes, e.g. "cores_..." does and "modo"
     * does not.
     */
    static final String[] BACKUP_PREFIXES = {"anotacoes_", "cores_", "bookmark_"};

    private SharedPreferences preferences;
    private BackupManager backupManager;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backupManager = new BackupManager(this);
        preferences = getSharedPreferences("Options", Context.MODE_PRIVATE);
        int mode = preferences.getInt("modo", 0);
        if (mode >= 1) {
            setTheme(ThemeHelper.themeFor(mode, true));
        }
        setContentView(R.layout.activity_backup);
        setTitle(getString(R.string.backup_title));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        statusView = findViewById(R.id.backupStatus);
        findViewById(R.id.backupButton).setOnClickListener(v -> backup());
        findViewById(R.id.restoreButton).setOnClickListener(v -> restore());
    }

    /**
     * Returns null after calling finish when the user has signed out meanwhile, so each caller
     * must stop on null.
     */
    private DatabaseReference backupRef() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            finish();
            return null;
        }
        return FirebaseDatabase.getInstance().getReference().child("users").child(user.getUid()).child("backup");
    }

    static boolean isBackedUp(String key) {
        for (String prefix : BACKUP_PREFIXES) {
            if (key.startsWith(prefix)) return true;
        }
        return false;
    }

    private void backup() {
        DatabaseReference ref = backupRef();
        if (ref == null) return;
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (isBackedUp(entry.getKey()) && entry.getValue() instanceof String) {
                values.put(entry.getKey(), entry.getValue());
            }
        }
        // setValue replaces the whole backup node, so keys removed locally since the last backup
        // disappear from it too; the count shown is the number of entries written, e.g. 12 notes
        // and 3 bookmarks give 15.
        ref.setValue(values, (error, written) -> {
            if (error != null) {
                statusView.setText(R.string.unknown_error);
            } else {
                statusView.setText(getString(R.string.backup_feito, values.size()));
            }
        });
    }

    private void restore() {
        DatabaseReference ref = backupRef();
        if (ref == null) return;
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!snapshot.exists()) {
                    statusView.setText(R.string.backup_vazio);
                    return;
                }
                // Restored entries overwrite local keys of the same name, while local keys absent
                // from the backup are kept, so a restore merges rather than replaces.
                SharedPreferences.Editor editor = preferences.edit();
                int count = 0;
                for (DataSnapshot child : snapshot.getChildren()) {
                    // The same filter as in backup, so any other children stored under the node
                    // are ignored.
                    if (isBackedUp(child.getKey()) && child.getValue() instanceof String) {
                        editor.putString(child.getKey(), (String) child.getValue());
                        count++;
                    }
                }
                // commit writes synchronously, so the preferences are on disk before the system
                // backup is told they changed.
                editor.commit();
                backupManager.dataChanged();
                statusView.setText(getString(R.string.backup_restaurado, count));
            }

            @Override
            public void onCancelled(DatabaseError error) {
                statusView.setText(R.string.unknown_error);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
