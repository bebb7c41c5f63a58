/*
 * Tests the prayer-request screens against FirebaseAuth and FirebaseDatabase as set up in the test
 * runtime. Before each test, signIn makes "u1" the current user. send() fills OracaoAddActivity's
 * text field and clicks its save menu item. storedPrayers() reads the children of "oracao/u1" back
 * through a single-value listener. Database callbacks arrive only when the main looper is idled,
 * so each helper idles before returning.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.oracao.OracaoAPOActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.oracao.OracaoAddActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OracaoTest {

    @Before
    public void signIn() {
        // The uid "u1" matches the "oracao/u1" path that storedPrayers reads.
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("u1", "password", "Ana", "ana@example.com"));
    }

    /**
     * The listener appends each child into the list, which is filled only once the looper is
     * idled. onCancelled ignores errors, so a failed read looks like an empty list.
     */
    private static List<DataSnapshot> storedPrayers() {
        List<DataSnapshot> out = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference("oracao/u1").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { for (DataSnapshot c : snapshot.getChildren()) out.add(c); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return out;
    }

    private static OracaoAddActivity send(String text) {
        OracaoAddActivity add = Robolectric.buildActivity(OracaoAddActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.oracao_texto)).setText(text);
        // clickMenuItem runs the save item as if chosen from the menu; idling lets the database
        // write and any finish() take effect.
        shadowOf(add).clickMenuItem(R.id.action_salvar_oracao);
        shadowOf(Looper.getMainLooper()).idle();
        return add;
    }

    @Test
    public void aPrayerRequestIsStoredAndListed() {
        OracaoAPOActivity list = Robolectric.buildActivity(OracaoAPOActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With no requests stored, the empty-state view linearno is shown.
        assertEquals(View.VISIBLE, list.findViewById(R.id.linearno).getVisibility());

        assertTrue(send("Pela saúde da minha mãe").isFinishing());
        List<DataSnapshot> stored = storedPrayers();
        assertEquals(1, stored.size());
        assertEquals("Pela saúde da minha mãe", stored.get(0).child("oracao").getValue(String.class));
        assertEquals("ana@example.com", stored.get(0).child("emailfrom").getValue(String.class));
        // The stored "data" value is expected to be negative.
        assertTrue(stored.get(0).child("data").getValue(Long.class) < 0);

        // Back on the list, onResume reads the requests again.
        list = Robolectric.buildActivity(OracaoAPOActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = list.findViewById(R.id.temasList);
        // Measured and laid out by hand so the adapter binds its single row.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Pela saúde da minha mãe", ((TextView) rv.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // A new request shows the not-yet-read label in its nota field, and the empty-state view
        // is hidden.
        assertEquals(list.getString(R.string.apo_oracao_nao_lida), ((TextView) rv.getChildAt(0).findViewById(R.id.nota)).getText().toString());
        assertEquals(View.GONE, list.findViewById(R.id.linearno).getVisibility());
    }

    @Test
    public void anEmptyRequestIsNotSent() {
        // An empty text keeps the screen open and writes nothing.
        assertFalse(send("").isFinishing());
        assertTrue(storedPrayers().isEmpty());
    }

    @Test
    public void signedOutAsFromTheNotificationARequestIsNotSentAndNothingBreaks() {
        FirebaseAuth.getInstance().signOut();
        // With no signed-in user the save is refused and the screen stays open.
        assertFalse(send("Pela paz").isFinishing());
        // Signs "u1" back in before reading, so the check looks at the same "oracao/u1" path as
        // the other tests.
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("u1", "password", "Ana", "ana@example.com"));
        assertTrue(storedPrayers().isEmpty());
    }
}
