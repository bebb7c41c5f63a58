/*
 * Drives a lesson's pager under Robolectric against the seeded course. Each test signs a user in,
 * opens lesson aula01 with the extras the lesson list would pass, moves the ViewPager to one page
 * and inspects that page's RecyclerView. Stored answers are checked by reading the database back
 * through SalTeacherTest.read, and the data written in setUp is the shared state every test starts
 * from. The main looper is idled after each asynchronous step (seeding, paging, clicking) before
 * anything is asserted.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.pelnevio.bibleoffline_pt_kja.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** A lesson's pages (SalPerguntasActivity + QuestionsFragment + NoteAdapter) on the seeded course. */
@RunWith(RobolectricTestRunner.class)
public class SalLessonTest {

    private Context context;

    @Before
    public void setUp() {
        // The Portuguese locale is set before anything reads resources, so the screens show the
        // Portuguese text the assertions compare against.
        Locale.setDefault(new Locale("pt", "BR"));
        context = RuntimeEnvironment.getApplication();
        // Seeding writes the course and users the tests assert on; idling the main looper next
        // lets those writes settle before any activity starts.
        GepSeed.INSTANCE.seed(context);
        shadowOf(Looper.getMainLooper()).idle();
        // Picasso lets its singleton be set only once per process, so for every test after the
        // first this throws IllegalStateException; it is caught and ignored, and the instance
        // already set is kept.
        try {
            com.squareup.picasso.Picasso.setSingletonInstance(new com.squareup.picasso.Picasso.Builder(context).build());
        } catch (IllegalStateException alreadySet) {
        }
    }

    /** Opens lesson 1 as SalAulasActivity does and shows page `page`; returns that page's list. */
    private RecyclerView openPage(SalPerguntasActivity[] out, String tipo, int questions, int page) {
        // EXTRA_SAL_PER carries the question count and EXTRA_SAL_TIPO picks the Aluno or Professor
        // page set, which changes what getTipoList returns.
        Intent intent = new Intent(context, SalPerguntasActivity.class)
                .putExtra("EXTRA_SAL_TITLE", "1. Deus, o Criador").putExtra("EXTRA_SAL_ITEM", "aula01")
                .putExtra("EXTRA_SAL_URL", "").putExtra("EXTRA_SAL_PER", questions).putExtra("EXTRA_SAL_TIPO", tipo);
        // setup() runs create, start and resume, so the pager and its first fragments exist on
        // return; the one-slot array hands the activity back to the caller alongside the returned
        // list.
        SalPerguntasActivity activity = Robolectric.buildActivity(SalPerguntasActivity.class, intent).setup().get();
        out[0] = activity;
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        // getTipoList maps a page index to a step id. The pager can keep neighbouring pages
        // attached as well, so the page shown is found by matching that id against each fragment's
        // param3 argument.
        String step = activity.getTipoList().get(page);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (step.equals(f.getArguments().getString("param3"))) {
                return layout(f.getView().findViewById(R.id.recyclerView));
            }
        }
        // Reached only when no attached fragment carries the step id of the requested page.
        throw new AssertionError("page " + step + " not shown");
    }

    /**
     * A RecyclerView binds view holders only after measure and layout. The fixed 480 by 20000 size
     * is tall enough for these short lists, so findViewHolderForAdapterPosition returns a holder
     * for each position the tests use.
     */
    private static RecyclerView layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 20000);
        return rv;
    }

    @Test
    public void studentAnswersAQuestionAndOpensItsVerse() {
        // The signed-in user's id is the key under gep/tarefas where answers are written, so it
        // must be set before the activity opens.
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("aluno-1", "password", "Ana Souza", "ana@exemplo.org"));
        SalPerguntasActivity[] activity = new SalPerguntasActivity[1];
        // Aluno pages with 2 questions, page 1: the step list puts item-01 at index 1, and that
        // page holds two rows.
        RecyclerView rv = openPage(activity, "Aluno", 2, 1);
        assertEquals("item-01", activity[0].getTipoList().get(1));
        assertEquals(2, rv.getAdapter().getItemCount());
        View question = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("O que Deus fez no princípio?", ((TextView) question.findViewById(R.id.texto)).getText().toString());

        EditText answer = question.findViewById(R.id.verTextEdit);
        answer.setText("Os céus e a terra");
        // Pressing Done on the keyboard saves the answer; the read path shows it lands under the
        // student id, then the lesson, then the item.
        answer.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Os céus e a terra", SalTeacherTest.read("gep/tarefas/aluno-1/aula01/respostas/item-01/script"));

        // The page's second row has the verse button. Its intent carries book code, chapter and
        // verse, each as a string.
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.verButton).performClick();
        Intent verse = shadowOf(activity[0]).getNextStartedActivity();
        assertEquals(TextoBiblicoActivity.class.getName(), verse.getComponent().getClassName());
        assertEquals("01O", verse.getStringExtra("bibleoffline.sal.LIVRO"));
        assertEquals("1", verse.getStringExtra("bibleoffline.sal.CAP"));
        assertEquals("1", verse.getStringExtra("bibleoffline.sal.VER"));
    }

    @Test
    public void aStoredAnswerIsShownAgain() {
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("aluno-1", "password", "Ana Souza", "ana@exemplo.org"));
        // The answer is stored before the page opens, so this checks that the page loads saved
        // answers rather than echoing typed text.
        com.google.firebase.database.FirebaseDatabase.getInstance(GepSeed.DATABASE_URL)
                .getReference("gep/tarefas/aluno-1/aula01/respostas/item-02/script").setValue("Haja luz");
        SalPerguntasActivity[] activity = new SalPerguntasActivity[1];
        // Page 2 is item-02, whose first row shows the stored text.
        RecyclerView rv = openPage(activity, "Aluno", 2, 2);
        EditText answer = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.verTextEdit);
        assertEquals("Haja luz", answer.getText().toString());
    }

    @Test
    public void teacherPageNumbersEachExplanation() {
        // Teacher pages use their own step list, in which index 2 is pergunta-01.
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("prof-1", "password", "Paulo Lima", "paulo@exemplo.org"));
        SalPerguntasActivity[] activity = new SalPerguntasActivity[1];
        RecyclerView rv = openPage(activity, "Professor", 2, 2);
        assertEquals("pergunta-01", activity[0].getTipoList().get(2));
        // pergunta, notes, 1st explanation, its verse, 2nd explanation, its adicional, answer
        assertEquals(7, rv.getAdapter().getItemCount());
        // Explanations are numbered by their order among explanation rows, not by adapter
        // position. Positions 2 and 4 read 1ª and 2ª because a verse row sits between them.
        assertEquals("1ª explicação:", ((TextView) rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.titulo)).getText().toString());
        assertEquals("2ª explicação:", ((TextView) rv.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.titulo)).getText().toString());
        assertEquals("Criou os céus e a terra.", ((TextView) rv.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.texto)).getText().toString());

        Button notes = rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.verButton);
        notes.performClick();
        // The started intent names the lesson and the question whose notes should open.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SalComentariosProfActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("aula01", intent.getStringExtra("aulaid"));
        assertEquals("pergunta-01", intent.getStringExtra("perguntaid"));
    }
}
