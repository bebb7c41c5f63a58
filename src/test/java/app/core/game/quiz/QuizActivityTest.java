/*
 * Robolectric tests of the ranked quiz on the genesis theme. The game data is seeded from an
 * asset, and a test user u1 is signed in. Each test starts QuizActivity after the question given
 * by EXTRA_ULTIMA and clicks an answer. It then drains the main looper so the database writes are
 * done, and reads the stored values back through single-value listeners. Points are kept twice,
 * per theme and as the user's total. Each answer is stored under its three-digit question number.
 */
package app.core.game.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.FirebaseSeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class QuizActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        // Saves the default locale and switches to Brazilian Portuguese so the Portuguese question
        // texts asserted below are the ones shown. tearDown restores the saved locale for later
        // tests.
        locale = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "BR"));
        FirebaseSeed.seedFromAsset(context);
        // Gives the activity a current user whose uid u1 and display name match the paths and the
        // username assertion below.
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("u1", "password", "Ana", "ana@example.com"));
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * Reads the value at a path of the game database. The one-element array lets the listener hand
     * the value out, and idling the main looper runs the callback before the method returns. Null
     * comes back when the path holds no data or the read is cancelled.
     */
    private Object read(String path) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance(QuizActivity.GAME_DB).getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }

            @Override
            public void onCancelled(DatabaseError error) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    /**
     * last is the number of the question answered before, so 000 starts at the first question and
     * 001 at the second.
     */
    private QuizActivity start(String last) {
        // As QuizAdapter starts it from a theme card.
        Intent intent = new Intent(context, QuizActivity.class)
                .putExtra(QuizActivity.EXTRA_TEMA, "genesis").putExtra(QuizActivity.EXTRA_TITULO, "Gênesis")
                .putExtra(QuizActivity.EXTRA_ULTIMA, last).putExtra(QuizActivity.EXTRA_MODO, QuizActivity.MODO_RANK);
        QuizActivity activity = Robolectric.buildActivity(QuizActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aRightAnswerIsStoredWithItsPointsInTheThemeAndTheRanking() {
        QuizActivity activity = start("000");
        assertEquals("O que Deus criou no primeiro dia?", ((TextView) activity.findViewById(R.id.pergunta)).getText().toString());
        ((Button) activity.findViewById(R.id.opcao_a)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A right answer adds 10 points both to the theme score and to the total.
        assertEquals(10.0, ((Number) read("jogos/users/u1/genesis/pontuacaop")).doubleValue(), 0);
        assertEquals(10.0, ((Number) read("jogos/users/u1/pontuacaop")).doubleValue(), 0);
        assertEquals("a", read("jogos/users/u1/genesis/respostas/001/alternativa"));
        assertEquals("Ana", read("jogos/users/u1/username"));
        // The next question follows.
        assertEquals("Quem foi o primeiro homem?", ((TextView) activity.findViewById(R.id.pergunta)).getText().toString());
    }

    @Test
    public void twoQuickRightAnswersBothScoreAndTheExplanationShows() {
        QuizActivity activity = start("000");
        ((Button) activity.findViewById(R.id.opcao_a)).performClick();
        // The explanation is visible right after the click, before the looper is drained.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.explicacao).getVisibility());
        ((Button) activity.findViewById(R.id.opcao_b)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second click comes before the looper is drained, and both answers still score: 10 +
        // 10 gives 20 for the theme and for the total.
        assertEquals(20.0, ((Number) read("jogos/users/u1/genesis/pontuacaop")).doubleValue(), 0);
        assertEquals(20.0, ((Number) read("jogos/users/u1/pontuacaop")).doubleValue(), 0);
    }

    @Test
    public void aWrongLastAnswerScoresNothingAndOpensTheResult() {
        // Starting after 001 makes 002 the current question, so answering it ends the quiz.
        QuizActivity activity = start("001");
        assertEquals("Quem foi o primeiro homem?", ((TextView) activity.findViewById(R.id.pergunta)).getText().toString());
        ((Button) activity.findViewById(R.id.opcao_a)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A wrong answer writes no points, so the theme score stays absent, but the chosen option
        // is still stored under 002.
        assertNull(read("jogos/users/u1/genesis/pontuacaop"));
        assertEquals("a", read("jogos/users/u1/genesis/respostas/002/alternativa"));
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.game.GameFinalActivity", result.getComponent().getClassName());
        // The result screen receives the points from this run, 0 here, and the ranked mode name.
        assertEquals(0, result.getIntExtra("totalpontoslocal", -1));
        assertEquals("perguntasrank", result.getStringExtra("modojogo"));
    }
}
