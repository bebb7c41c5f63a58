/*
 * Exercises the teacher's side of the SAL course with Robolectric, signed in as the seeded teacher
 * prof-1 whose student is aluno-1. It covers the student list, a student's lesson list with its
 * switches and menu, the answers screen, the per-question note editor and the student certificate.
 * Each test starts from the data setUp seeds, acts through real views, then checks either the next
 * started intent or the database value at a gep/ path via read. The read and list helpers are
 * package-visible and static so SalLessonTest can reuse them; both rely on idling the main looper.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelnevio.bibleoffline_pt_kja.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** The teacher's side of the SAL course on the seeded course (teacher prof-1, student aluno-1). */
@RunWith(RobolectricTestRunner.class)
public class SalTeacherTest {

    private Context context;

    @Before
    public void setUp() {
        Locale.setDefault(new Locale("pt", "BR"));
        context = RuntimeEnvironment.getApplication();
        GepSeed.INSTANCE.seed(context);
        // The teacher is signed in after seeding, so every screen opened here reads prof-1's data;
        // a test that needs the student switches the user itself.
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("prof-1", "password", "Paulo Lima", "paulo@exemplo.org"));
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // The manifest's PicassoProvider is not started under Robolectric.
            com.squareup.picasso.Picasso.setSingletonInstance(new com.squareup.picasso.Picasso.Builder(context).build());
        } catch (IllegalStateException alreadySet) {
        }
    }

    /**
     * Reads one database value synchronously for assertions. A single-value listener copies the
     * snapshot's value into a one-slot array, and idling the main looper delivers that callback
     * before the method returns. An empty path yields null.
     */
    static Object read(String path) {
        final Object[] out = new Object[1];
        FirebaseDatabase.getInstance(GepSeed.DATABASE_URL).getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { out[0] = snapshot.getValue(); }
            // A cancelled read leaves the slot null, so it looks the same as an empty path.
            @Override public void onCancelled(DatabaseError error) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return out[0];
    }

    /**
     * Idles first so data loaded by the activity's listeners reaches the adapter, then forces a
     * 480 by 20000 layout so every row gets a view holder.
     */
    static RecyclerView list(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 20000);
        return rv;
    }

    @Test
    public void teacherSeesTheStudentAndOpensItsLessons() {
        // As SalMainActivity's "Alunos" item starts it.
        Activity activity = Robolectric.buildActivity(SalListaAlunosActivity.class).setup().get();
        RecyclerView rv = list(activity);
        // The seed gives prof-1 exactly one listed student.
        assertEquals(1, rv.getAdapter().getItemCount());
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Ana Souza", ((TextView) row.findViewById(R.id.displayName)).getText().toString());
        // Tapping a row passes the student's key and display name on to the lessons screen.
        row.performClick();
        Intent lessons = shadowOf(activity).getNextStartedActivity();
        assertEquals(SalListaAlunosAulasActivity.class.getName(), lessons.getComponent().getClassName());
        assertEquals("aluno-1", lessons.getStringExtra("userkey"));
        assertEquals("Ana Souza", lessons.getStringExtra("nomealuno"));
    }

    private SalListaAlunosAulasActivity openStudentLessons() {
        // As SalListaAlunosActivity starts it for a tapped student.
        Intent intent = new Intent(context, SalListaAlunosAulasActivity.class)
                .putExtra("userkey", "aluno-1").putExtra("nomealuno", "Ana Souza");
        return Robolectric.buildActivity(SalListaAlunosAulasActivity.class, intent).setup().get();
    }

    @Test
    public void teacherGrantsTheCertificateAndALesson() {
        RecyclerView rv = list(openStudentLessons());
        // Fifteen rows: the last one, position 14, is the certificate. Lesson rows map position p
        // to lesson p+1, so position 1 is aula02 and position 2 is aula03.
        assertEquals(15, rv.getAdapter().getItemCount());
        View certificate = rv.findViewHolderForAdapterPosition(14).itemView;
        assertEquals(context.getString(R.string.sal_certificado), ((TextView) certificate.findViewById(R.id.displayName)).getText().toString());
        Switch certificateSwitch = certificate.findViewById(R.id.lessonSwitch);
        assertFalse(certificateSwitch.isChecked());

        // Switching the certificate on writes true to the certificado flag under aula14.
        certificateSwitch.performClick();
        assertEquals(Boolean.TRUE, read("gep/tarefas/aluno-1/aula14/certificado"));

        // Lesson 3 starts off, so one click turns it on and writes true to its ativo flag.
        Switch lesson3 = rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.lessonSwitch);
        assertFalse(lesson3.isChecked());
        lesson3.performClick();
        assertEquals(Boolean.TRUE, read("gep/tarefas/aluno-1/aula03/ativo"));
    }

    @Test
    public void tappingALessonOpensTheStudentsAnswersAndTheLastRowTheCertificate() {
        SalListaAlunosAulasActivity activity = openStudentLessons();
        RecyclerView rv = list(activity);
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent answers = shadowOf(activity).getNextStartedActivity();
        assertEquals(SalRepostasAlunosActivity.class.getName(), answers.getComponent().getClassName());
        assertEquals("aluno-1", answers.getStringExtra("userkey"));
        assertEquals("aula02", answers.getStringExtra("aulakey"));

        // The teacher's certificate row passes tipo false, while the student's opening in
        // studentCertificateNamesTheInvitingTeacher passes true.
        rv.findViewHolderForAdapterPosition(14).itemView.performClick();
        Intent certificate = shadowOf(activity).getNextStartedActivity();
        assertEquals(CertificadoSal.class.getName(), certificate.getComponent().getClassName());
        assertFalse(certificate.getBooleanExtra("tipo", true));
        assertEquals("Ana Souza", certificate.getStringExtra("nomeAluno"));
    }

    @Test
    public void removingTheStudentCancelsItAndDropsItsTeacher() {
        SalListaAlunosAulasActivity activity = openStudentLessons();
        // Removal goes through the erasehistory menu item and a confirmation dialog; nothing is
        // written until the positive button is pressed and the looper idled.
        shadowOf(activity).clickMenuItem(R.id.erasehistory);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Removal marks the student cancelado inside the teacher's listaalunos entry instead of
        // deleting that entry, and it clears the student's referred_by value.
        assertEquals(Boolean.TRUE, read("gep/users/prof-1/listaalunos/aluno-1/cancelado"));
        assertNull(read("gep/users/aluno-1/referred_by"));
    }

    @Test
    public void teacherReadsTheStudentsAnswers() {
        Intent intent = new Intent(context, SalRepostasAlunosActivity.class)
                .putExtra("userkey", "aluno-1").putExtra("aulakey", "aula02");
        RecyclerView rv = list(Robolectric.buildActivity(SalRepostasAlunosActivity.class, intent).setup().get());
        // The seeded answers for aula02 give exactly one row, which pairs the question title with
        // the stored answer.
        assertEquals(1, rv.getAdapter().getItemCount());
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Onde estava a Palavra no princípio?", ((TextView) row.findViewById(R.id.titulo)).getText().toString());
        assertEquals("Com Deus.", ((EditText) row.findViewById(R.id.verEditText)).getText().toString());
    }

    @Test
    public void anAnswerToTheSecondQuestionOnlyIsShownUnderTheSecondQuestion() {
        // Only item-02 gets an answer. This checks that answers are matched to questions by item,
        // not filled in list order: the first row stays empty and the second shows the answer.
        FirebaseDatabase.getInstance(GepSeed.DATABASE_URL)
                .getReference("gep/tarefas/aluno-1/aula01/respostas/item-02/script").setValue("Haja luz");
        Intent intent = new Intent(context, SalRepostasAlunosActivity.class)
                .putExtra("userkey", "aluno-1").putExtra("aulakey", "aula01");
        RecyclerView rv = list(Robolectric.buildActivity(SalRepostasAlunosActivity.class, intent).setup().get());
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("", ((EditText) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.verEditText)).getText().toString());
        View second = rv.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("O que Deus disse quando havia trevas?", ((TextView) second.findViewById(R.id.titulo)).getText().toString());
        assertEquals("Haja luz", ((EditText) second.findViewById(R.id.verEditText)).getText().toString());
    }

    @Test
    public void teacherSavesANoteOnAQuestion() {
        // As OpenCommentsListener starts it from a question's notes button.
        Intent intent = new Intent(context, SalComentariosProfActivity.class)
                .putExtra("aulaid", "aula01").putExtra("perguntaid", "pergunta-02");
        Activity activity = Robolectric.buildActivity(SalComentariosProfActivity.class, intent).setup().get();
        // The title is built from the numbers in the extras: aula01 and pergunta-02 give Aula 1 ->
        // Pergunta 2.
        assertEquals("Aula 1 -> Pergunta 2", ((TextView) activity.findViewById(R.id.titulo)).getText().toString());
        EditText note = activity.findViewById(R.id.verTextEdit);
        note.setText("Explicar a luz");
        note.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The note is stored under the signed-in teacher, keyed by lesson and then by question.
        assertEquals("Explicar a luz", read("gep/users/prof-1/comentario/aula01/pergunta-02"));
    }

    @Test
    public void studentCertificateNamesTheInvitingTeacher() {
        // Switching to the student makes the certificate show the student's own name together with
        // the name of the teacher who invited them.
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("aluno-1", "password", "Ana Souza", "ana@exemplo.org"));
        // As SalAulasActivity starts it from the student's certificate row.
        Intent intent = new Intent(context, CertificadoSal.class).putExtra("tipo", true);
        Activity activity = Robolectric.buildActivity(CertificadoSal.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The certificate first shows a dialog, and its fields are checked only after its positive
        // button is pressed and the looper idled.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ana Souza", ((TextView) activity.findViewById(R.id.nome)).getText().toString());
        assertEquals("Paulo Lima", ((TextView) activity.findViewById(R.id.professor)).getText().toString());
        // The date depends on when the test runs, so only its presence is checked.
        assertTrue(((TextView) activity.findViewById(R.id.data)).getText().length() > 0);
    }
}
