/*
 * Tests the teacher home and the lesson list on the seeded course data. setUp seeds the data and
 * installs a Picasso singleton. Each test signs in a teacher or a student, starts a screen with
 * the "tipo" extra the app would pass, and uses tap to click inside a row and read the intent it
 * started. The teacher home routes its rows and can drop the role, the student's lessons open only
 * when unlocked, and the teacher sees every lesson open.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** The teacher's home (SalMainActivity) and the student's lesson list (SalAulasActivity) on the seeded course. */
@RunWith(RobolectricTestRunner.class)
public class SalHomeTest {
    private Context context;

    @Before
    public void setUp() {
        Locale.setDefault(new Locale("pt", "BR"));
        context = RuntimeEnvironment.getApplication();
        GepSeed.INSTANCE.seed(context);
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // Only one Picasso singleton may be set per process, so the exception on a repeat set
            // is ignored.
            com.squareup.picasso.Picasso.setSingletonInstance(new com.squareup.picasso.Picasso.Builder(context).build());
        } catch (IllegalStateException alreadySet) {
        }
    }

    /**
     * Clicks the given view inside the row at that position and returns the next started intent,
     * or null when the click started nothing.
     */
    private static Intent tap(android.app.Activity activity, RecyclerView rv, int position, int view) {
        rv.findViewHolderForAdapterPosition(position).itemView.findViewById(view).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void teacherHomeRowsOpenTheirScreensAndTheRoleCanBeDropped() {
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("prof-1", "password", "Paulo Lima", "paulo@exemplo.org"));
        SharedPreferences options = context.getSharedPreferences("Options", Context.MODE_PRIVATE);
        // The role flag and key are stored as a qualified form or the lead screen would leave
        // them.
        options.edit().putBoolean("sal_professor", true).putString("sal_professor_key", "prof-1").commit();
        // As the form and the lead screen start it.
        Intent intent = new Intent(context, SalMainActivity.class).putExtra("tipo", "Professor");
        SalMainActivity activity = Robolectric.buildActivity(SalMainActivity.class, intent).setup().get();
        // SalTeacherTest.list supplies the screen's RecyclerView for the holder lookups that
        // follow.
        RecyclerView rv = SalTeacherTest.list(activity);
        assertEquals(5, rv.getAdapter().getItemCount());
        assertEquals("Aulas", ((TextView) rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tituloLabel)).getText().toString());

        Intent usar = tap(activity, rv, 0, R.id.itemLayout);
        assertEquals(SalUsarctivity.class.getName(), usar.getComponent().getClassName());
        assertEquals(0, usar.getIntExtra("tipoID", -1));
        Intent aulas = tap(activity, rv, 2, R.id.itemLayout);
        assertEquals(SalAulasActivity.class.getName(), aulas.getComponent().getClassName());
        // The lessons row passes the teacher role on, so the lesson list opens every lesson.
        assertEquals("Professor", aulas.getStringExtra("tipo"));
        assertEquals(SalListaAlunosActivity.class.getName(), tap(activity, rv, 3, R.id.itemLayout).getComponent().getClassName());
        // Row 4 hands off with a view intent instead of opening an in-app screen.
        assertEquals(Intent.ACTION_VIEW, tap(activity, rv, 4, R.id.itemLayout).getAction());

        // Erasing history asks for confirmation. On OK, both role keys are removed from "Options"
        // and the app returns to the drawer home.
        shadowOf(activity).clickMenuItem(R.id.erasehistory);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(options.contains("sal_professor"));
        assertFalse(options.contains("sal_professor_key"));
        assertEquals(YourAppMainActivityDrawer.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void studentOpensAnUnlockedLessonNotALockedOneAndTheCertificateOnceGranted() {
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("aluno-1", "password", "Ana Souza", "ana@exemplo.org"));
        // As the home screens start it for a student.
        Intent intent = new Intent(context, SalAulasActivity.class).putExtra("tipo", "Aluno");
        SalAulasActivity activity = Robolectric.buildActivity(SalAulasActivity.class, intent).setup().get();
        RecyclerView rv = SalTeacherTest.list(activity);
        // A student sees 15 rows, the last being the certificate, while a teacher sees 14.
        assertEquals(15, rv.getAdapter().getItemCount());
        assertEquals(context.getString(R.string.sal_certificado),
                ((TextView) rv.findViewHolderForAdapterPosition(14).itemView.findViewById(R.id.labelLista)).getText().toString());

        Intent lesson = tap(activity, rv, 0, R.id.cardProfetizando);
        assertEquals(SalPerguntasActivity.class.getName(), lesson.getComponent().getClassName());
        assertEquals("aula01", lesson.getStringExtra("EXTRA_SAL_ITEM"));
        assertEquals("Aluno", lesson.getStringExtra("EXTRA_SAL_TIPO"));
        assertEquals(2, lesson.getIntExtra("EXTRA_SAL_PER", -1));
        // Locked rows start nothing, so tap returns null; the certificate row stays locked until
        // it is granted.
        assertNull(tap(activity, rv, 2, R.id.cardProfetizando));
        assertNull(tap(activity, rv, 14, R.id.cardProfetizando));

        // Grants the certificate in the database under the student's tasks for aula14. The list is
        // fetched again so its rows reflect the change.
        FirebaseDatabase.getInstance(GepSeed.DATABASE_URL).getReference("gep/tarefas/aluno-1/aula14/certificado").setValue(true);
        rv = SalTeacherTest.list(activity);
        Intent certificate = tap(activity, rv, 14, R.id.cardProfetizando);
        assertEquals(CertificadoSal.class.getName(), certificate.getComponent().getClassName());
        assertTrue(certificate.getBooleanExtra("tipo", false));
    }

    @Test
    public void teacherSeesEveryLessonOpen() throws Exception {
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("prof-1", "password", "Paulo Lima", "paulo@exemplo.org"));
        // As the teacher home's "Aulas" row starts it.
        Intent intent = new Intent(context, SalAulasActivity.class).putExtra("tipo", "Professor");
        SalAulasActivity activity = Robolectric.buildActivity(SalAulasActivity.class, intent).setup().get();
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        // The teacher's list arrives asynchronously, so this polls up to 500 times, 20 ms apart,
        // idling the main looper until an adapter is set.
        for (int i = 0; i < 500 && rv.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        rv = SalTeacherTest.list(activity);
        // All 14 lessons are listed, and row 2, which the student could not open, opens here.
        assertEquals(14, rv.getAdapter().getItemCount());
        Intent lesson = tap(activity, rv, 2, R.id.cardProfetizando);
        assertEquals("aula03", lesson.getStringExtra("EXTRA_SAL_ITEM"));
        // Along with the lesson id, the teacher's click passes the lesson title from the seeded
        // course.
        assertEquals("3. O pecado", lesson.getStringExtra("EXTRA_SAL_TITLE"));
        assertEquals("Professor", lesson.getStringExtra("EXTRA_SAL_TIPO"));
    }
}
