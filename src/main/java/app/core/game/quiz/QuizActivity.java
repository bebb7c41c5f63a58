/*
 * Runs one quiz session, driven by the index current into the parallel lists questions and keys.
 * The single-value load in onCreate fills these lists in key order and then calls show(). Each
 * button tap goes through answer(), which records the reply, queues point transactions when it is
 * right, advances current and calls show() again. Past the end, show() schedules finishQuiz(),
 * which reads the stored total and hands it to the final screen together with this session's
 * localPoints.
 */
package app.core.game.quiz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.pelnevio.bibleoffline_pt_kja.R;

import app.model.QuizAnswer;
import app.model.QuizQuestion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Asks a quiz theme's questions (jogos/<mode>/<lang>/<theme>/<key>, after the last one answered)
 * one at a time with four options. Each answer is stored under jogos/users/<uid>/<theme>/respostas/<key>;
 * a right answer adds POINTS to the theme's pontuacaop and, in the ranked mode, to the user's
 * total pontuacaop. After the last question GameFinalActivity shows the points.
 */
public class QuizActivity extends AppCompatActivity {
    public static final String EXTRA_TEMA = "tipo";
    public static final String EXTRA_TITULO = "titulo";
    public static final String EXTRA_ULTIMA = "perguntalast";
    public static final String EXTRA_MODO = "modojogo";
    /**
     * The ranked mode is the only one in which a right answer also raises the user's overall
     * pontuacaop. It is also the mode used when the intent carries none.
     */
    public static final String MODO_RANK = "perguntasrank";
    /**
     * A right answer adds this to localPoints and to each stored total it raises; for example,
     * three right answers give localPoints 30.
     */
    public static final int POINTS = 10;
    static final String GAME_DB = "https://game-store.example/";

    /**
     * Index i holds the question whose database key is keys.get(i). Both lists are only appended
     * to, together, in onDataChange.
     */
    private final List<QuizAnswer> questions = new ArrayList<>();
    private final List<String> keys = new ArrayList<>();
    /**
     * Index of the question on screen. It equals questions.size() once all are answered, which
     * answer() uses to ignore further taps.
     */
    private int current;
    private int localPoints;
    private String tema;
    private String modo;
    private DatabaseReference userRef;
    private TextView pergunta;
    private TextView explicacao;
    private final Button[] options = new Button[4];

    /**
     * Maps the device language to a path segment: "pt" and "es" pass through, and any other
     * language, for example "fr", becomes "en".
     */
    static String quizLanguage() {
        String lang = Locale.getDefault().getLanguage();
        return lang.equals("pt") || lang.equals("es") ? lang : "en";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);
        tema = getIntent().getStringExtra(EXTRA_TEMA);
        modo = getIntent().getStringExtra(EXTRA_MODO);
        if (modo == null) modo = MODO_RANK;
        String last = getIntent().getStringExtra(EXTRA_ULTIMA);
        setTitle(getIntent().getStringExtra(EXTRA_TITULO));
        pergunta = findViewById(R.id.pergunta);
        explicacao = findViewById(R.id.explicacao);
        int[] ids = {R.id.opcao_a, R.id.opcao_b, R.id.opcao_c, R.id.opcao_d};
        String[] letters = {"a", "b", "c", "d"};
        for (int i = 0; i < 4; i++) {
            final String letter = letters[i];
            options[i] = findViewById(ids[i]);
            // Each button answers with its own letter, captured per iteration. That letter is
            // compared with rcerta ignoring case.
            options[i].setOnClickListener(v -> answer(letter));
        }
        // Expects a signed-in user: with none, getCurrentUser() returns null and user.getUid()
        // below throws.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference root = FirebaseDatabase.getInstance(GAME_DB).getReference();
        userRef = root.child("jogos").child("users").child(user.getUid());
        // Only non-null fields go into the update, and updateChildren merges them without touching
        // other children such as pontuacaop or a theme's answers.
        Map<String, Object> profile = new HashMap<>();
        if (user.getDisplayName() != null) profile.put("username", user.getDisplayName());
        if (user.getEmail() != null) profile.put("email", user.getEmail());
        if (!profile.isEmpty()) userRef.updateChildren(profile);
        // orderByKey delivers the children sorted by key, which the resume filter and the order of
        // play rely on.
        root.child("jogos").child(modo).child(quizLanguage()).child(tema).orderByKey()
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        for (DataSnapshot q : snapshot.getChildren()) {
                            // Resumes after the last answered question by comparing keys as
                            // strings. For example, with last "q05" only "q06" onward are kept; a
                            // null last keeps every question.
                            if (last == null || q.getKey().compareTo(last) > 0) {
                                keys.add(q.getKey());
                                questions.add(q.getValue(QuizAnswer.class));
                            }
                        }
                        // Runs even when nothing is left, in which case show() goes straight to
                        // finishQuiz().
                        show();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        finish();
                    }
                });
    }

    private void show() {
        if (current >= questions.size()) {
            // After the points of the last answer are written (their transactions are queued first).
            pergunta.post(this::finishQuiz);
            return;
        }
        QuizAnswer q = questions.get(current);
        pergunta.setText(q.titulo);
        explicacao.setVisibility(View.GONE);
        String[] texts = {q.a, q.b, q.c, q.d};
        for (int i = 0; i < 4; i++) {
            options[i].setText(texts[i]);
            // A null option text hides its button, so a question may offer fewer than four
            // choices.
            options[i].setVisibility(texts[i] == null ? View.GONE : View.VISIBLE);
        }
    }

    private void answer(String letter) {
        if (current >= questions.size()) return;
        QuizAnswer q = questions.get(current);
        String key = keys.get(current);
        boolean right = letter.equalsIgnoreCase(q.rcerta);
        // The reply is written under the question's key, so answering the same key again
        // overwrites the earlier record.
        userRef.child(tema).child("respostas").child(key)
                .setValue(new QuizQuestion(letter, q.titulo, q.rcerta, q.explicacao, key));
        if (right) {
            localPoints += POINTS;
            addPoints(userRef.child(tema).child("pontuacaop"));
            if (MODO_RANK.equals(modo)) addPoints(userRef.child("pontuacaop"));
        }
        explicacao.setText(q.explicacao);
        current++;
        show();
        // show() has just hidden explicacao for the next question. Making it visible again keeps
        // the answered question's explanation on screen above the next one.
        explicacao.setVisibility(View.VISIBLE);
    }

    private void addPoints(DatabaseReference ref) {
        // Increments inside a transaction so that concurrent writers do not lose points. A missing
        // value counts as 0: null becomes 10, and 30.0 becomes 40.
        ref.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData data) {
                Double before = data.getValue(Double.class);
                data.setValue((before == null ? 0 : before) + POINTS);
                return Transaction.success(data);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
            }
        });
    }

    private void finishQuiz() {
        // Reads the overall total once. In a non-ranked mode this session has not raised it, so
        // the final screen receives the earlier total.
        userRef.child("pontuacaop").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Double total = snapshot.getValue(Double.class);
                // By name: the game's screens come into the build with CircleTransform and RankingAdapter.
                Intent intent = new Intent().setClassName(QuizActivity.this, "com.pelnevio.bibleoffline_pt_ra.bibleoffline.game.GameFinalActivity");
                intent.putExtra("modojogo", modo);
                intent.putExtra("tipo", tema);
                // A missing total is sent as 0; otherwise the stored double is truncated to an
                // int.
                intent.putExtra("totalpontos", total == null ? 0 : total.intValue());
                intent.putExtra("totalpontoslocal", localPoints);
                startActivity(intent);
                finish();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }
}
