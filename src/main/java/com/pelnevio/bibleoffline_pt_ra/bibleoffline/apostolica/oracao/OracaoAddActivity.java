/*
 * Composes a new prayer request and writes it under oracao/<uid> in Firebase Realtime Database,
 * the path OracaoAPOActivity reads. The save menu action runs savePrayer, which validates sign-in,
 * email and text. It then waits for the Firebase instance ID token before building a PrayerRequest
 * and writing it under a push key. The screen closes as soon as the write is issued, and the list
 * screen reloads on resume.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.oracao;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.model.PrayerRequest;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class OracaoAddActivity extends AppCompatActivity {
    private SharedPreferences prefs;
    /**
     * Root database reference, set in onCreate before the options menu exists, so savePrayer can
     * rely on it being non-null.
     */
    private DatabaseReference prayersRef;
    Integer mode;

    /**
     * Checks the user's email first, then the prayer text. Either failure shows a Snackbar and
     * writes nothing; so does a signed-out user.
     */
    private void savePrayer(){
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();

        final EditText prayerText = (EditText) findViewById(R.id.oracao_texto);

        // Signed out (the prayers screen is also opened from a notification): nothing can be sent.
        if (user == null) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.apo_oracao_entrar),
                    Snackbar.LENGTH_LONG).show();
        }
        else if(TextUtils.isEmpty(user.getEmail())){
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.apo_oracao_email),
                    Snackbar.LENGTH_LONG).show();

        }
        else if(TextUtils.isEmpty(prayerText.getText())){
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.apo_oracao_texto),
                    Snackbar.LENGTH_LONG).show();

        }
        else {
            // The token arrives asynchronously; if fetching it fails no listener runs, so nothing
            // is written and no message is shown.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            String refreshedToken = instanceIdResult.getToken();

                            // The text is read when the token arrives, not when save was tapped.
                            // The time is negated so that an ascending sort on it lists the newest
                            // prayer first, e.g. -1700 sorts before -1600.
                            PrayerRequest prayer = new PrayerRequest(prayerText.getText().toString(),
                                    user.getEmail(),
                                    user.getDisplayName(),
                                    (System.currentTimeMillis() * -1),
                                    false,
                                    refreshedToken,
                                    false);

                            // push() only generates a unique, time-ordered key on the client; the
                            // setValue on the next line performs the write.
                            String key = prayersRef.child("oracao").child(user.getUid()).push().getKey();
                            prayersRef.child("oracao").child(user.getUid()).child(key).setValue(prayer);

                            // Returns to the list without waiting for the write to finish or
                            // checking its result.
                            onBackPressed();
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BackupManager backupManager = new BackupManager(this);
        this.prefs = getSharedPreferences("Options",0);
        this.prefs.edit();
        mode = this.prefs.getInt("modo",0);
        // Theme before setContentView so the layout inflates with it.
        if (mode >=1) setTheme(ThemeHelper.themeFor(mode, Boolean.TRUE));

        setContentView(R.layout.activity_oracao_add);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.apo_oracao_));
        prayersRef = FirebaseDatabase.getInstance().getReference();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_oracao, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id){
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            // The save action only starts savePrayer; true consumes the event whether or not
            // anything ends up saved.
            case R.id.action_salvar_oracao:{
                savePrayer();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
