/*
 * Drives the profile screen and the backup screen under Robolectric with a signed-in user. It
 * checks their effects in the Firebase Realtime Database, in the Options preferences and on the
 * user object. Each test builds its activity and clicks or types into a view. It then idles the
 * main looper so queued callbacks run before asserting. The valueAt helper reads database paths
 * back through a single-value listener, idling the same looper.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.services.MyUploadService;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ProfileAndBackupTest {

    private FirebaseUser user;

    /**
     * Registers Picasso's provider before any screen that loads images is built, then makes the
     * test user current so the screens and the users/uid-ana paths below refer to the same id.
     */
    @Before
    public void signIn() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        user = new FirebaseUser("uid-ana", "password", "Ana", "ana@example.org");
        FirebaseAuth.getInstance().updateCurrentUser(user);
    }

    /**
     * Reads one value with a single-value listener. The one-slot array lets the anonymous listener
     * hand its result out, and idling the looper delivers the callback before the method returns.
     * If the path holds nothing, or the read is cancelled, the slot stays unset and null is
     * returned, which is what the backup test relies on for the modo key.
     */
    private static Object valueAt(String path) {
        Object[] out = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) { out[0] = s.getValue(); }
            @Override public void onCancelled(DatabaseError e) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return out[0];
    }

    /** The text field of the form's row at this position. */
    private static EditText formField(LoginProfileActivity screen, int row) {
        // The recycler view attaches row views only after a measure and layout pass, so a fixed
        // 480 by 1200 pass is forced here. The row argument is a child index, which matches the
        // adapter position only while every row fits in that height. The text field is taken as
        // each row's second child.
        RecyclerView form = screen.findViewById(R.id.recyclerView);
        form.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        form.layout(0, 0, 480, 1200);
        return (EditText) ((ViewGroup) form.getChildAt(row)).getChildAt(1);
    }

    @Test
    public void renamingTheProfileStoresTheNewUsername() {
        LoginProfileActivity screen = Robolectric.buildActivity(LoginProfileActivity.class).setup().get();
        formField(screen, 0).setText("Ana Maria");
        screen.findViewById(R.id.salvar).performClick();
        // Idling lets the save's database write and the profile update finish before both are read
        // back.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Ana Maria", valueAt("users/uid-ana/username"));
        assertEquals("Ana Maria", user.getDisplayName());
    }

    @Test
    public void teacherCodeMarksTheUserAsProfessorOnlyWhenItIsACampaignCode() {
        // The campanhasal flag must be set before the activity is built so the screen sees it when
        // it starts.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("campanhasal", (Object) true));
        LoginProfileActivity screen = Robolectric.buildActivity(LoginProfileActivity.class).setup().get();
        SharedPreferences prefs = screen.getSharedPreferences("Options", Context.MODE_PRIVATE);

        // Row 2 is the code field. The wrong code is checked before any idle: typing it must not
        // mark the user as professor.
        formField(screen, 2).setText("codigo-errado");
        assertFalse(prefs.getBoolean("sal_professor", false));

        // No button is pressed, so the screen reacts to the text change itself. The idle lets the
        // flag and the database write land.
        formField(screen, 2).setText("professor");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("sal_professor", false));
        assertEquals(true, valueAt("users/uid-ana/professor"));
    }

    @Test
    public void pickedPhotoIsUploadedAndBecomesTheProfilePhoto() {
        Uri picked = Uri.parse("content://media/external/images/7");
        // Serves three bytes for the picked Uri, so the upload service has content to read when it
        // opens it.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(picked, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        ActivityController<LoginProfileActivity> controller = Robolectric.buildActivity(LoginProfileActivity.class).setup();
        LoginProfileActivity screen = controller.get();
        screen.findViewById(R.id.fotoEdit).performClick();
        // The photo button starts a chooser rather than a picker directly, so the test captures
        // that intent to answer it.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // Returns the chooser's result as if an image was picked. The screen is expected to
        // respond by starting the upload service with the profile child name.
        shadowOf(screen).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("profile", upload.getStringExtra("extra_child_name"));
        // Robolectric only records started services, so the captured intent is run through a real
        // service instance by hand.
        Robolectric.buildService(MyUploadService.class, upload).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("gs://stand-in-bucket/profile/uid-ana", String.valueOf(user.getPhotoUrl()));
    }

    @Test
    public void backedUpNoteIsRestoredAfterItWasDeleted() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE);
        // Two Bible keys and one setting are seeded. The backup is expected to copy the anotacoes_
        // and cores_ keys and to leave modo out.
        prefs.edit().putString("anotacoes_1_1_1", "No princípio").putString("cores_1_1_2", "amarelo")
                .putInt("modo", 0).commit();
        BackupActivity screen = Robolectric.buildActivity(BackupActivity.class).setup().get();
        screen.findViewById(R.id.backupButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No princípio", valueAt("users/uid-ana/backup/anotacoes_1_1_1"));
        assertNull(valueAt("users/uid-ana/backup/modo"));

        // Only the note is deleted before restoring. That shows restore writes back from the
        // database, and the status counts 2 entries: the note and the colour.
        prefs.edit().remove("anotacoes_1_1_1").commit();
        screen.findViewById(R.id.restoreButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No princípio", prefs.getString("anotacoes_1_1_1", ""));
        assertEquals(screen.getString(R.string.backup_restaurado, 2),
                ((TextView) screen.findViewById(R.id.backupStatus)).getText().toString());
    }

    @Test
    public void restoreWithoutABackupSaysSo() {
        // With nothing stored under the user's backup path, restore shows the empty message
        // instead of a count.
        BackupActivity screen = Robolectric.buildActivity(BackupActivity.class).setup().get();
        screen.findViewById(R.id.restoreButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.backup_vazio),
                ((TextView) screen.findViewById(R.id.backupStatus)).getText().toString());
    }
}
