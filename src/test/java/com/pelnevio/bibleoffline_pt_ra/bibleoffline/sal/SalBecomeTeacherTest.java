/*
 * Covers the path from the intro screen to the teacher role. The form's answers are written to the
 * default preferences, the form is built over them and its send preference is clicked. Each test
 * then checks what landed in "Options", what SalTeacherTest.read finds under gep/users, and which
 * screen was started. Qualified answers lead to the teacher home, while unqualified or
 * non-evangelical ones lead to the lead screen, whose switch can still grant the role. An
 * incomplete form only shows a snackbar.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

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
import java.util.Map;

/** Becoming a SAL teacher: the intro screen, the qualification form (SalFormActivity) and LeadNEvanActivity. */
@RunWith(RobolectricTestRunner.class)
public class SalBecomeTeacherTest {
    private Context context;
    private SharedPreferences options;

    @Before
    public void setUp() {
        Locale.setDefault(new Locale("pt", "BR"));
        context = RuntimeEnvironment.getApplication();
        // Each test starts from the same seeded data and the same signed-in user, prof-2, whose id
        // becomes the key under gep/users. The looper is idled so that work posted by seeding and
        // sign-in has run.
        GepSeed.INSTANCE.seed(context);
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("prof-2", "password", "Rita Alves", "rita@exemplo.org"));
        shadowOf(Looper.getMainLooper()).idle();
        // Role flags and qualification codes land in "Options", while the form's answers live in
        // the default preferences.
        options = context.getSharedPreferences("Options", Context.MODE_PRIVATE);
    }

    /** Answers as the form stores them (the default preferences), then opens the form and taps "send". */
    private SharedPreferences.Editor answers(String temporel, String evangelizar, String telefone) {
        // Returns the editor uncommitted so a test can add or override keys before open commits
        // it. Only temporel, evangelizar and telefone vary; the other answers are fixed.
        return PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("sal_termos_switch", true).putString("sal_formulario_1", "0")
                .putString("sal_formulario_2", temporel).putString("sal_formulario_4", "0")
                .putString("sal_formulario_E5", "0").putString("sal_formulario_E6", evangelizar)
                .putString("sal_formulario_P9", telefone).putString("sal_formulario_P10", "01-01-1990");
    }

    private PreferenceFragmentCompat open(SharedPreferences.Editor answers) {
        // Committed before the activity is built, so the form reads these answers when it is
        // created.
        answers.commit();
        SalFormActivity activity = Robolectric.buildActivity(SalFormActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The form is the fragment held in the R.id.settings container.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private SalFormActivity send(SharedPreferences.Editor answers) {
        PreferenceFragmentCompat form = open(answers);
        form.findPreference("sal_enviar_button").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (SalFormActivity) form.getActivity();
    }

    private SalFormActivity submit(String temporel, String evangelizar, String telefone) {
        return send(answers(temporel, evangelizar, telefone));
    }

    @Test
    public void theIntroButtonOpensTheForm() {
        SalIntroActivity intro = Robolectric.buildActivity(SalIntroActivity.class).setup().get();
        intro.findViewById(R.id.salIntroProfessor).performClick();
        assertEquals(SalFormActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aQualifiedFormSavesTheTeacherRoleAndOpensTheTeacherHome() {
        // Answers "2", "0" and a phone number make a qualified teacher.
        SalFormActivity activity = submit("2", "0", "11 99999-0000");
        assertTrue(options.getBoolean("sal_professor", false));
        assertEquals("prof-2", options.getString("sal_professor_key", null));
        // SalTeacherTest.read returns the stored value at a database path: a Map for a node, and
        // null when nothing is there.
        Map<?, ?> user = (Map<?, ?>) SalTeacherTest.read("gep/users/prof-2");
        assertEquals(Boolean.TRUE, user.get("professor"));
        assertEquals("qualificado", user.get("codigo"));
        Map<?, ?> answers = (Map<?, ?>) user.get("questionario");
        assertEquals("Rita Alves", answers.get("nome"));
        assertEquals("rita@exemplo.org", answers.get("email"));
        assertEquals("11 99999-0000", answers.get("telefone"));
        // The answer "2" is stored as a number. Comparing through Number.longValue avoids
        // depending on which numeric type comes back.
        assertEquals(2L, ((Number) answers.get("temporel")).longValue());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SalMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Professor", next.getStringExtra("tipo"));
    }

    @Test
    public void aFormSentSignedOutStillOpensTheTeacherHomeButWritesNothingOntoTheSharedUsersNode() {
        // Signed out, there is no user id, so the name and e-mail are typed into the form instead.
        FirebaseAuth.getInstance().signOut();
        PreferenceFragmentCompat form = open(answers("2", "0", "11 99999-0000"));
        ((EditTextPreference) form.findPreference("sal_formulario_P7")).setText("Ana Lima");
        ((EditTextPreference) form.findPreference("sal_formulario_P8")).setText("ana@exemplo.org");
        form.findPreference("sal_enviar_button").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SalFormActivity activity = (SalFormActivity) form.getActivity();
        // Without an id there is no per-user child, so the test checks that the fields did not
        // land directly under gep/users.
        assertNull(SalTeacherTest.read("gep/users/professor"));
        assertNull(SalTeacherTest.read("gep/users/questionario"));
        assertEquals(SalMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anIncompleteFormSaysSoAndSavesNothing() {
        // An empty phone number leaves the form incomplete.
        SalFormActivity activity = submit("2", "0", "");
        // The snackbar's text view comes from the Material library and is looked up by its id
        // after send.
        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(context.getString(R.string.sal_incompletos), message.getText().toString());
        // Nothing is started, and neither the role flag nor a user node is written.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(options.contains("sal_professor"));
        assertNull(SalTeacherTest.read("gep/users/prof-2"));
    }

    @Test
    public void anUnqualifiedAnswerIsStoredAndLeadsToTheContactScreen() {
        // Temporel "1" makes the answer unqualified. It is still stored, with codigo
        // naoqualificado and professor false, and "salqualificado" becomes 1.
        SalFormActivity activity = submit("1", "0", "11 99999-0000");
        assertEquals("naoqualificado", SalTeacherTest.read("gep/users/prof-2/codigo"));
        assertEquals(Boolean.FALSE, SalTeacherTest.read("gep/users/prof-2/professor"));
        assertEquals(1, options.getInt("salqualificado", -1));
        assertFalse(options.contains("sal_professor"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LeadNEvanActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("evan", next.getStringExtra("tipo"));
    }

    @Test
    public void leadScreenOpensTheContactPageOrWithTheSwitchOnMakesATeacher() {
        // As the form's unqualified submit starts it.
        Intent intent = new Intent(context, LeadNEvanActivity.class).putExtra("tipo", "evan");
        LeadNEvanActivity activity = Robolectric.buildActivity(LeadNEvanActivity.class, intent).setup().get();
        Switch toggle = activity.findViewById(R.id.toggleButton);
        // For "evan" the switch is shown; with it off, the button only opens a contact page.
        assertEquals(View.VISIBLE, toggle.getVisibility());
        TextView button = activity.findViewById(R.id.sal_lead_orel);
        button.performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(options.contains("sal_professor"));

        // Turning the switch on relabels the button. The next click grants the role the same way a
        // qualified form does, then finishes the screen.
        toggle.setChecked(true);
        assertEquals(context.getString(R.string.sal_lead_botao_pro), button.getText().toString());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, SalTeacherTest.read("gep/users/prof-2/professor"));
        assertEquals("qualificado", SalTeacherTest.read("gep/users/prof-2/codigo"));
        assertTrue(options.getBoolean("sal_professor", false));
        assertEquals("prof-2", options.getString("sal_professor_key", null));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SalMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Professor", next.getStringExtra("tipo"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aChurchMemberMustNameItsChurchPartWhichBecomesTheCode() {
        // E5 "1" without the E51 answer counts as incomplete, so nothing starts.
        SalFormActivity activity = send(answers("2", "0", "11 99999-0000").putString("sal_formulario_E5", "1"));
        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(context.getString(R.string.sal_incompletos), message.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity = send(answers("2", "0", "11 99999-0000").putString("sal_formulario_E5", "1").putString("sal_formulario_E51", "jovens"));
        // The E51 answer, jovens, becomes the user's codigo in place of qualificado.
        assertEquals("jovens", SalTeacherTest.read("gep/users/prof-2/codigo"));
        assertEquals("icf", SalTeacherTest.read("gep/users/prof-2/questionario/igrejanome"));
        assertEquals(SalMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNonEvangelicalAnswerSavesAShortRecordAndLeadsToTheContactPageOnly() {
        PreferenceFragmentCompat form = open(answers("2", "0", "").putString("sal_formulario_1", "1"));
        // With sal_formulario_1 set to "1", sal_formulario_3 is shown and sal_formulario_4 is
        // hidden.
        assertTrue(form.findPreference("sal_formulario_3").isVisible());
        assertFalse(form.findPreference("sal_formulario_4").isVisible());
        // Calls the change listener directly instead of opening the list dialog. Answer "0" alone
        // saves the short record and starts the lead screen.
        form.findPreference("sal_formulario_3").callChangeListener("0");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, SalTeacherTest.read("gep/users/prof-2/questionario/desevanl"));
        assertEquals("Rita Alves", SalTeacherTest.read("gep/users/prof-2/questionario/nome"));
        // "salqualificado" becomes 2 on this path, against 1 for an unqualified answer.
        assertEquals(2, options.getInt("salqualificado", -1));
        Intent lead = shadowOf(form.getActivity()).getNextStartedActivity();
        assertEquals("naoevan", lead.getStringExtra("tipo"));

        LeadNEvanActivity activity = Robolectric.buildActivity(LeadNEvanActivity.class, lead).setup().get();
        // For "naoevan" the switch is hidden, leaving only the contact page link.
        assertEquals(View.GONE, activity.findViewById(R.id.toggleButton).getVisibility());
        activity.findViewById(R.id.sal_lead_orel).performClick();
        assertEquals("https://messenger.example/page-a", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
