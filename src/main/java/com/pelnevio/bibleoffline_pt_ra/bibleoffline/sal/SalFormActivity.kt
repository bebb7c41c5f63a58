/*
 * Runs a questionnaire as a preference screen: each question appears only once the answers before
 * it allow it, and submitting saves the answers for the signed-in Firebase user and moves on to a
 * follow-up screen. SalFormActivity applies the stored theme, hosts SalFormFragment and copies the
 * account's name and email into the default preferences read by the P7 and P8 fields. Change
 * listeners in the fragment drive the visibility chain: terms switch, question 1, question 2, then
 * question 3 or 4, then E5 and E6, then E51 or E52, then the personal section. On submit, one of
 * three outcomes is written to the database and to the "Options" preferences. A backup is
 * requested, an analytics event is logged, and the next activity is opened before this one
 * finishes.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.contact.WebViewHelperActivity
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import java.text.SimpleDateFormat
import java.util.HashMap

/**
 * Shell activity whose only visible content is SalFormFragment placed in R.id.settings.
 */
class SalFormActivity : AppCompatActivity() {

    /**
     * The "Options" file. The fragment reads and writes the same file on its own.
     */
    private var preferences: SharedPreferences? = null
    /**
     * Theme mode read from "modo". Values of 1 or more select a theme through ThemeHelper, and 0
     * keeps the manifest theme.
     */
    private var mode: Int = 0
    private var noAdsPurchased: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)

            val manager = BackupManager(this@SalFormActivity)

            preferences = getSharedPreferences("Options", MODE_PRIVATE)
            val editor = preferences?.edit()
            noAdsPurchased = preferences?.getBoolean("compra_noads", false)
            mode = preferences?.getInt("modo", 0) ?: 0
            preferences?.getString("versaob", getString(R.string.versaob))
            // The theme is applied before setContentView, so the layout inflates with it.
            if (mode >= 1) {
                setTheme(ThemeHelper.themeFor(mode, true))
            }
            setContentView(R.layout.settings_activity)
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.settings, SalFormFragment())
                    .commit()
            val actionBar = supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
            if (noAdsPurchased == false) {
            }
            val mAuth = FirebaseAuth.getInstance()
            val user = mAuth.getCurrentUser()
            // The preference fragment reads its values from the default SharedPreferences. Writing
            // the account's display name and email under the P7 and P8 keys makes them the
            // starting text of those fields. With no signed-in user, both are stored as empty
            // strings.
            val prefeditor = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
            prefeditor.putString("sal_formulario_P7", user?.displayName ?: "")
            prefeditor.putString("sal_formulario_P8", user?.email ?: "")
            prefeditor.apply()

        } catch (e: IllegalStateException) {
        }

    }

    /**
     * Holds the form logic. Its listeners receive the new value before it is persisted, so each
     * listener reads its own answer from newValue and reads the other questions' stored answers
     * through getValue().
     */
    class SalFormFragment : PreferenceFragmentCompat() {

        /**
         * Set in onCreate and used by the submit handler and by saveUnqualifiedAnswers to log the
         * "salentra" event.
         */
        private lateinit var firebaseAnalytics: FirebaseAnalytics

        /**
         * Same "Options" file as the activity. The outcome flags "salqualificado", "sal_professor"
         * and "sal_professor_key" are written to it through optionsEditor.
         */
        private var optionsPreferences: SharedPreferences? = null
        private var optionsEditor: SharedPreferences.Editor? = null
        /**
         * dataChanged() is called after each outcome is stored, so the changed "Options" values
         * are scheduled for backup.
         */
        private var backupManager: BackupManager? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            try {
                // PreferenceFragmentCompat.onCreate calls onCreatePreferences, which inflates the
                // XML. This must come first, because every findPreference lookup below depends on
                // that hierarchy.
                super.onCreate(savedInstanceState)

                //Obter o Firebase Analytics
                firebaseAnalytics = FirebaseAnalytics.getInstance(activity!!)
                backupManager = BackupManager(context)

                optionsPreferences = activity!!.getSharedPreferences("Options", Context.MODE_PRIVATE)
                optionsEditor = optionsPreferences?.edit()

                //Valores da configuração
                val termos_switch = findPreference("sal_termos_switch") as SwitchPreferenceCompat?
                val termos_button = findPreference<Preference>("sal_termos_button") as Preference
                // The lookups use safe casts, so a key missing from the XML gives null and the
                // matching ?. calls below do nothing.
                val formulario_header = findPreference("sal_formulario_header") as PreferenceCategory?
                val formulario_1 = findPreference("sal_formulario_1") as ListPreference?
                val formulario_2 = findPreference("sal_formulario_2") as ListPreference?
                val formulario_3 = findPreference("sal_formulario_3") as ListPreference?
                val formulario_4 = findPreference("sal_formulario_4") as ListPreference?
                val formulario_E5 = findPreference("sal_formulario_E5") as ListPreference?
                val formulario_E51 = findPreference("sal_formulario_E51") as ListPreference?
                val formulario_E52 = findPreference("sal_formulario_E52") as EditTextPreference?
                val formulario_E6 = findPreference("sal_formulario_E6") as ListPreference?
                val pessoal_header = findPreference("sal_pessoal_header") as PreferenceCategory?
                val formulario_P7 = findPreference("sal_formulario_P7") as EditTextPreference?
                val formulario_P8 = findPreference("sal_formulario_P8") as EditTextPreference?
                val formulario_P9 = findPreference("sal_formulario_P9") as EditTextPreference?
                val formulario_P10 = findPreference("sal_formulario_P10") as PreferencesDate?
                val enviar_button = findPreference<Preference>("sal_enviar_button") as Preference

                // Opens the terms page inside WebViewHelperActivity, passing the page address and
                // the header string as its title.
                termos_button.setOnPreferenceClickListener {
                    val intent = Intent(context, WebViewHelperActivity::class.java)
                    intent.putExtra("url", "https://www.app.example/terms/")
                    intent.putExtra("title", getString(R.string.sal_termos_header))
                    startActivity(intent)
                    true
                }

                //Aceitação dos termos
                termos_switch?.setOnPreferenceChangeListener { preference, newValue ->
                    formulario_header?.setVisible(newValue as Boolean)
                    // Only the header and question 1 follow the switch directly. Turning the
                    // switch off also hides the personal section.
                    formulario_1?.setVisible(newValue as Boolean)
                    if (newValue == false) {
                        pessoal_header?.setVisible(false)
                    } else {
                        // When the switch is turned on again, the personal section reappears only
                        // if E6 already holds an answer, because that section is reached after E6.
                        if (formulario_E6 != null) {
                            val radio = formulario_E6.getValue()
                            if (radio != null && radio.isNotEmpty()) {
                                pessoal_header?.setVisible(true)
                            }
                        }
                    }
                    true
                }

                //Formulario_1 - Religião
                formulario_1?.setOnPreferenceChangeListener { preference, newValue ->
                    val value = newValue as String
                    // Question 2 appears as soon as question 1 has any answer.
                    formulario_2?.setVisible(value.length > 0)
                    // Questions 3 and 4 are chosen here only if question 2 was already answered.
                    // Otherwise the question 2 listener makes the choice later. Example: a new
                    // value of "2" shows question 3 and hides 4, and "0" does the reverse.
                    if ((formulario_2?.getValue() ?: "").length > 0) {
                        formulario_3?.setVisible(value.toInt() > 0)
                        formulario_4?.setVisible(value.toInt() == 0)
                    }
                    true
                }

                //Formulario_2 - Temporel
                formulario_2?.setOnPreferenceChangeListener { preference, newValue ->
                    if ((newValue as String).length > 0) {
                        // Question 1's stored answer decides the branch. With no stored answer,
                        // the default "-1" makes both comparisons false, so neither question 3 nor
                        // 4 is shown.
                        formulario_3?.setVisible((formulario_1?.getValue()
                                ?: "-1").toInt() > 0)
                        formulario_4?.setVisible((formulario_1?.getValue()
                                ?: "-1").toInt() == 0)
                    } else {
                        // Clearing question 2 hides both branches.
                        formulario_3?.setVisible(false)
                        formulario_4?.setVisible(false)
                    }
                    true
                }

                //Formulario_3 - salva as respostas de não qualificado e segue para LeadNEvanActivity
                formulario_3?.setOnPreferenceChangeListener { preference, newValue ->
                    val value = newValue as String
                    // Any answer to question 3 ends the form on the unqualified path. The first
                    // argument is true only when the answer is "0", and unanswered earlier
                    // questions are sent as -1.
                    if (value.length > 0) {
                        saveUnqualifiedAnswers(value.toInt() == 0,
                                formulario_1?.getValue()?.toInt() ?: -1,
                                formulario_2?.getValue()?.toInt() ?: -1)
                        // The "naoevan" extra tells LeadNEvanActivity which path was taken. This
                        // activity is then finished, so Back does not return to the form.
                        val intent = Intent(context, LeadNEvanActivity::class.java)
                        intent.putExtra("tipo", "naoevan")
                        activity!!.startActivity(intent)
                        activity!!.finish()
                    }
                    true
                }

                //Formulario_4
                formulario_4?.setOnPreferenceChangeListener { preference, newValue ->
                    val value = newValue as String
                    // Answer "0" opens E5. Answer "1" hides E5's follow-ups E51 and E52 in case
                    // they were shown before. Any answer reveals E6.
                    if (value.length > 0) {
                        formulario_E5?.setVisible(value.toInt() == 0)
                        if (value.toInt() == 1) {
                            formulario_E51?.setVisible(false)
                            formulario_E52?.setVisible(false)
                        }
                        formulario_E6?.setVisible(true)
                    }
                    true
                }

                //Formulario_E5
                formulario_E5?.setOnPreferenceChangeListener { preference, newValue ->
                    val value = newValue as String
                    // E5 picks which follow-up is shown: "1" shows the E51 list and "0" shows the
                    // E52 text field. Any other answer leaves both as they were.
                    if (value.length > 0) {
                        formulario_E51?.setVisible(value.toInt() == 1)
                        formulario_E52?.setVisible(value.toInt() == 0)
                    }
                    true
                }

                //Formulario_E6 preenchido mostra os dados pessoais
                formulario_E6?.setOnPreferenceChangeListener { preference, newValue1 ->
                    if ((newValue1 as String).length > 0) {
                        // An E6 answer is the last step before the personal data fields.
                        pessoal_header?.setVisible(true)
                    }
                    true
                }

                //Inicializar os valores
                formulario_header?.setVisible(termos_switch?.isChecked() ?: false)
                formulario_1?.setVisible(termos_switch?.isChecked() ?: false)
                formulario_2?.setVisible(formulario_1 != null && (formulario_1.getValue()?.length
                        ?: 0) > 0)
                formulario_3?.setVisible((formulario_1?.getValue()
                        ?: "-1").toInt() > 0)
                formulario_4?.setVisible((formulario_1?.getValue()
                        ?: "-1").toInt() == 0)
                formulario_E5?.setVisible((formulario_4?.getValue()
                        ?: "-1").toInt() == 0)
                // E51 and E52 are set only on the question 4 answer "0" branch. Otherwise they
                // keep the visibility declared in the XML.
                if ((formulario_4?.getValue()
                                ?: "-1").toInt() == 0) {
                    formulario_E51?.setVisible((formulario_E5?.getValue()
                            ?: "-1").toInt() == 1)
                    formulario_E52?.setVisible((formulario_E5?.getValue()
                            ?: "-1").toInt() == 0)
                }
                formulario_E6?.setVisible(formulario_4 != null && (formulario_4.getValue()?.length
                        ?: 0) > 0)
                pessoal_header?.setVisible(formulario_E6 != null && (formulario_E6.getValue()?.length
                        ?: 0) > 0)

                //Recuperar data salva!
                formulario_P10?.setSummary(PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .getString("sal_formulario_P10", ""))

                //Enviar
                enviar_button.setOnPreferenceClickListener {

                    // Day, month and summary are read and printed only. The values sent come from
                    // the summary text.
                    val dia = formulario_P10?.getDay().toString()
                    println(dia)
                    val mes = formulario_P10?.getMonth().toString()
                    println(mes)
                    val ano = formulario_P10?.getSummary()
                    println(ano.isNullOrEmpty().toString())

                    // Só envia com os termos aceitos e os campos obrigatórios preenchidos
                    if (termos_switch != null && termos_switch.isChecked()
                            && formulario_1 != null && !formulario_1.getValue().isNullOrEmpty()
                            && formulario_2 != null && !formulario_2.getValue().isNullOrEmpty()
                            && formulario_4 != null && !formulario_4.getValue().isNullOrEmpty()
                            && formulario_E6 != null && !formulario_E6.getValue().isNullOrEmpty()
                            && formulario_P7 != null && !formulario_P7.getText().isNullOrEmpty()
                            && formulario_P8 != null && !formulario_P8.getText().isNullOrEmpty()
                            && formulario_P9 != null && !formulario_P9.getText().isNullOrEmpty()
                            && formulario_P10 != null && !formulario_P10.getSummary().isNullOrEmpty()) {

                        // Não qualificado: envia as respostas e segue para LeadNEvanActivity
                        if (formulario_2.getValue().toInt() <= 1
                                || formulario_4.getValue().toInt() == 1
                                || formulario_E6.getValue().toInt() == 1) {
                            System.out.println("Vamos entrar em contato row2")

                            val mFirebaseDatabase = FirebaseDatabase
                                    .getInstance("https://gep-database.example/")
                                    .getReference("")
                            // Encontrar um usuário ou inserir
                            val mAuth = FirebaseAuth.getInstance()
                            val user = mAuth.getCurrentUser()
                            val UID = user?.getUid()

                            // Record location for the current user: gep/users/<uid>. An absent
                            // user gives an empty child key, and the write is then skipped by the
                            // UID check.
                            val eachrowm = mFirebaseDatabase
                                    .child("gep")
                                    .child("users")
                                    .child(UID ?: "")

                            // updateChildren treats keys containing "/" as paths, so these keys
                            // update single fields under "questionario" and leave the other fields
                            // of the user node unchanged. Unanswered E5, E51 and E52 are sent as 0
                            // or empty text.
                            val values = HashMap<String, Any?>()
                            values["professor"] = false
                            values["codigo"] = "naoqualificado"
                            values["questionario/religiao/"] = formulario_1.getValue().toInt()
                            values["questionario/temporel/"] = formulario_2.getValue().toInt()
                            values["questionario/parteigr/"] = formulario_4.getValue().toInt()
                            values["questionario/igreja/"] = formulario_E5?.getValue()?.toInt() ?: 0
                            values["questionario/igrejaparte/"] = formulario_E51?.getValue()?.toString() ?: ""
                            values["questionario/igrejanome/"] = formulario_E52?.getText() ?: ""
                            values["questionario/evangelizar/"] = formulario_E6.getValue().toInt()
                            values["questionario/nome/"] = formulario_P7.getText()
                            values["questionario/email/"] = formulario_P8.getText()
                            values["questionario/telefone/"] = formulario_P9.getText()
                            // The summary must use the day-month-year pattern. For example,
                            // "05-03-1990" is parsed in the device's default time zone, and the
                            // epoch milliseconds are divided by 1000 to store seconds.
                            val df = SimpleDateFormat("dd-MM-yyyy")
                            val date = df.parse(formulario_P10.getSummary().toString())
                            values["questionario/nascimento/"] = date.time / 1000
                            if (UID != null) eachrowm.updateChildren(values)

                            // Outcome code 1 marks an unqualified submission through the send
                            // button. saveUnqualifiedAnswers stores 2 and the qualified path
                            // stores 0.
                            optionsEditor!!.putInt("salqualificado", 1).apply()
                            backupManager!!.dataChanged()

                            val bundle = Bundle()
                            bundle.putString("codigo", "naoqualificado")
                            bundle.putInt("religiao", formulario_1.getValue().toInt())
                            bundle.putInt("temporel", formulario_2.getValue().toInt())
                            firebaseAnalytics.logEvent("salentra", bundle)

                            // LeadNEvanActivity gets "evan" here, while the question 3 path sends
                            // "naoevan".
                            val intent = Intent(context, LeadNEvanActivity::class.java)
                            intent.putExtra("tipo", "evan")
                            activity!!.startActivity(intent)
                            activity!!.finish()
                            return@setOnPreferenceClickListener true
                        }

                        // A qualified user who chose E5 "1" must also pick an E51 entry, because
                        // that entry becomes the record's code. Without it, the submit stops with
                        // the incomplete message.
                        if (formulario_E51?.getValue().isNullOrEmpty() && formulario_E5?.getValue()?.toInt() == 1) {
                            System.out.println("Entrei 12")
                            showSnackbar(R.string.sal_incompletos)
                            return@setOnPreferenceClickListener true
                        }

                        //Dados professor
                        val mFirebaseDatabase = FirebaseDatabase
                                .getInstance("https://gep-database.example/")
                                .getReference("")
                        val mAuth = FirebaseAuth.getInstance()
                        val user = mAuth.getCurrentUser()
                        val UID = user?.getUid()

                        val eachrowm = mFirebaseDatabase
                                .child("gep")
                                .child("users")
                                .child(UID ?: "")

                        // Builds the professor record. Apart from the code and the professor flag,
                        // it carries the same fields as the unqualified record.
                        val values = HashMap<String, Any?>()
                        // Com E5 == 1 o código é a parte da igreja escolhida e o nome da igreja vira "icf"
                        val codigo: String = if (formulario_E5?.getValue()?.toInt() == 0) {
                            "qualificado"
                        } else if (formulario_E5?.getValue()?.toInt() == 1) {
                            // This branch also sets E52 to "icf". The setText persists the value
                            // and runs before the E52 text is read into values, so that text is
                            // what gets sent as "igrejanome".
                            val parte = formulario_E51?.getValue()?.toString() ?: ""
                            formulario_E52?.setText("icf")
                            parte
                        } else {
                            "qualificado"
                        }

                        values["professor"] = true
                        values["codigo"] = codigo
                        values["questionario/religiao/"] = formulario_1.getValue().toInt()
                        values["questionario/temporel/"] = formulario_2.getValue().toInt()
                        values["questionario/parteigr/"] = formulario_4.getValue().toInt()
                        values["questionario/igreja/"] = formulario_E5?.getValue()?.toInt() ?: 0
                        values["questionario/igrejaparte/"] = formulario_E51?.getValue()?.toString() ?: ""
                        values["questionario/igrejanome/"] = formulario_E52?.getText() ?: ""
                        values["questionario/evangelizar/"] = formulario_E6.getValue().toInt()
                        values["questionario/nome/"] = formulario_P7.getText()
                        values["questionario/email/"] = formulario_P8.getText()
                        values["questionario/telefone/"] = formulario_P9.getText()

                        val df = SimpleDateFormat("dd-MM-yyyy")
                        val date = df.parse(formulario_P10.getSummary().toString())
                        values["questionario/nascimento/"] = date.time / 1000

                        if (UID != null) eachrowm.updateChildren(values)

                        val bundle = Bundle()
                        bundle.putString("codigo", codigo)
                        bundle.putInt("religiao", formulario_1.getValue().toInt())
                        bundle.putInt("temporel", formulario_2.getValue().toInt())
                        firebaseAnalytics.logEvent("salentra", bundle)

                        // A second write goes to users/<uid> in the default database instance and
                        // marks the account as a professor there too.
                        val usersDatabase = FirebaseDatabase.getInstance().getReference().child("users").child(UID
                                ?: "")
                        val professorValues = HashMap<String, Any?>()
                        professorValues["professor"] = true
                        if (UID != null) usersDatabase.updateChildren(professorValues)

                        // Qualified outcome: code 0, the professor flag and the user's uid are
                        // kept locally. A null uid is stored as a null string.
                        optionsEditor!!.putInt("salqualificado", 0).apply()
                        optionsEditor!!.putBoolean("sal_professor", true).apply()
                        optionsEditor!!.putString("sal_professor_key", user?.getUid()).apply()
                        backupManager!!.dataChanged()

                        // The "Professor" extra is passed on to SalMainActivity, and the form
                        // activity is finished.
                        val intent = Intent(context, SalMainActivity::class.java)
                        intent.putExtra("tipo", "Professor")
                        activity!!.startActivity(intent)
                        activity!!.finish()
                        return@setOnPreferenceClickListener true
                    }

                    // Reached only when a required field is missing or the terms are not accepted.
                    println("Nao está completo")
                    showSnackbar(R.string.sal_incompletos)
                    true
                }
            } catch (e: IllegalStateException){

        }

        }

        /**
         * Writes a short unqualified record from question 3. It carries religion, temporel, the
         * boolean flag, and name and email taken from the Firebase account rather than from the
         * form fields. These keys have no trailing slash, unlike those in the submit handler. It
         * requires onCreate to have run, because optionsEditor and backupManager are dereferenced
         * with !!.
         */
        fun saveUnqualifiedAnswers(salqualificado: Boolean, religioniofacultativo: Int, temporelighacultativo: Int) {
            try {
            val mFirebaseDatabase = FirebaseDatabase
                    .getInstance("https://gep-database.example/")
                    .getReference("")
            // Encontrar um usuário ou inserir
            val mAuth = FirebaseAuth.getInstance()
            val user = mAuth.getCurrentUser()
            val UID = user?.getUid()

            val eachrowm = mFirebaseDatabase
                    .child("gep")
                    .child("users")
                    .child(UID ?: "")

            val values = HashMap<String, Any?>()
            values["professor"] = false
            values["codigo"] = "naoqualificado"
            values["questionario/religiao"] = religioniofacultativo
            values["questionario/temporel"] = temporelighacultativo
            // True when question 3 was answered "0", false for any other answer.
            values["questionario/desevanl"] = salqualificado
            values["questionario/nome"] = user?.displayName ?: ""
            values["questionario/email"] = user?.email ?: ""
            if (UID != null) eachrowm.updateChildren(values)

            //Salvar escolha, mas não ir para lado nenhum...
            optionsEditor!!.putInt("salqualificado", 2).apply()
            backupManager!!.dataChanged()

            // Logs the same "salentra" event as the other outcomes, with code "naoqualificado".
            val bundle = Bundle()
            bundle.putString("codigo", "naoqualificado")
            bundle.putInt("religiao", religioniofacultativo)
            bundle.putInt("temporel", temporelighacultativo)
            firebaseAnalytics.logEvent("salentra", bundle)
        } catch (e: IllegalStateException){

    }
        }

        /**
         * The preference library has no built-in dialog for the custom PreferencesDate, so this
         * method opens one itself.
         */
        override fun onDisplayPreferenceDialog(preference: Preference) {
            try {

            // A data usa um diálogo próprio
            if (preference is PreferencesDate) {
                // The target fragment links the dialog back to this screen. The tag is the same
                // one the preference library uses for its own dialogs.
                val dialogFragment = DatePreferenceDialogFragment.newInstance(preference)
                dialogFragment.setTargetFragment(this, 0)
                val manager = fragmentManager
                if (manager != null) {
                    dialogFragment.show(manager, "androidx.preference.PreferenceDialogFragmentCompat")
                }
            } else {
                // Every other preference type opens the library's standard dialog.
                super.onDisplayPreferenceDialog(preference)
            }

        } catch (e: IllegalStateException){

    }
        }


        /**
         * Inflates the screen from R.xml.sal_form_preferences. Its keys must match the
         * findPreference and default-preference keys used above.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            try {
            // Load the Preferences from the XML file
            setPreferencesFromResource(R.xml.sal_form_preferences, rootKey)
        } catch (e: IllegalStateException){

    }

        }

        /**
         * Shows a long snackbar only while the fragment has a view. The messages are resource ids,
         * such as sal_incompletos for incomplete forms.
         */
        private fun showSnackbar(message: Int) {
            try {

            val v = view
            if (v != null)
                Snackbar.make(v, message, Snackbar.LENGTH_LONG).show()
        } catch (e: java.lang.Exception) {

    }

        }
    }

}
