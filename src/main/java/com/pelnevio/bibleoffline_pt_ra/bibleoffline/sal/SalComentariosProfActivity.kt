/*
 * Shows an editable note for one lesson and question and keeps it in Firebase Realtime Database
 * under gep/users/uid/comentario/lesson/question. onCreate reads theme options and the lesson and
 * question ids from the intent, sets the title, then attaches a value listener that fills the text
 * field from that database path. Pressing the keyboard's Done action writes the field's text back
 * to the same path. The listener is kept in fields so that onDestroy can detach it.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout

@Suppress("UNUSED_EXPRESSION")
class SalComentariosProfActivity : AppCompatActivity() {
    // Views of the layout (looked up each time, as kotlinx synthetic properties did).
    private val titulo: TextView get() = findViewById(R.id.titulo)
    /**
     * Each access calls findViewById again, so these getters work only after setContentView has
     * run in onCreate.
     */
    private val verTextInput: TextInputLayout get() = findViewById(R.id.verTextInput)
    private val verTextEdit: EditText get() = findViewById(R.id.verTextEdit)
    private val cardView: View get() = findViewById(R.id.cardView)

    private var preferences: SharedPreferences? = null
    private var mode: Int = 0
    private var noAds: Boolean? = null
    
    /**
     * Both ids stay null only when the intent has no extras; with extras they fall back to
     * defaults.
     */
    private var lessonId:String? = null
    private var questionId:String? = null
    private var currentUser: FirebaseUser? = null
    /**
     * Stored so that onDestroy can remove the exact listener that was registered on this path.
     */
    private var commentRef: DatabaseReference? = null
    private var commentListener: ValueEventListener? = null

    /**
     * The anonymous editor listener reads state through these accessors rather than reading the
     * fields directly.
     */
    fun getLessonId():String? = lessonId

    fun getQuestionId():String? = questionId

    fun getCurrentUser():FirebaseUser? = currentUser

    /**
     * Only the activity reference is kept; each data change replaces the edit field's text with
     * the string stored at the watched path.
     */
    internal class CommentLoadListener(questionId:String, lessonId:String, private val activity:SalComentariosProfActivity, databse:DatabaseReference) : ValueEventListener {

        @Override
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            activity.verTextEdit.setText(dataSnapshot.getValue(String::class.java))
        }

        @Override
        override fun onCancelled(databaseError: DatabaseError) {

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val backupManager = BackupManager(this)
        preferences = getSharedPreferences("Options", Context.MODE_PRIVATE)
        preferences?.edit()
        noAds = preferences?.getBoolean("compra_noads", false)
        // The force unwrap holds because preferences was assigned two lines above, and getInt
        // falls back to 0 when "modo" is missing.
        mode = preferences?.getInt("modo", 0)!!
        var bibleVersion = preferences?.getString("versaob", getString(R.string.versaob))
        /* Tema da Atividade */
        if (mode >= 1) {
            // The theme is set before setContentView, so the inflated layout picks it up.
            setTheme(ThemeHelper.themeFor(mode, true))
        }
        /* Lendo parâmetros */
        val bundle = intent.extras
        bundle?.let {
            lessonId = it.getString("aulaid", "aula01")
            questionId = it.getString("perguntaid", "pergunta-01")
        }
        /* Conteúdo da tela */
        setContentView(R.layout.activity_sal_comentarios_prof)
        // Without a signed-in user this is null, and then the note is neither loaded nor saved.
        currentUser = FirebaseAuth.getInstance().getCurrentUser()
        // Builds the title from both ids, for example "aula03" and "pergunta-01" give "<lesson> 3
        // -> <question> 1".
        titulo.text = String.format("%s %s -> %s %s", getString(R.string.sal_aula),parseLessonNumber(lessonId.toString()), getString(R.string.sal_pergunta), parseLessonNumber(questionId.toString()))
        val textInputLayout = verTextInput
        textInputLayout.hint = getString(R.string.sal_pergunta_hint)
        verTextEdit.setImeOptions(EditorInfo.IME_ACTION_DONE)
        verTextEdit.setRawInputType(InputType.TYPE_CLASS_TEXT)
        // Every read and write below starts from this root reference.
        val firebaseDatabase = FirebaseDatabase.getInstance("https://gep-database.example/").getReference("")
        verTextEdit.setOnEditorActionListener(object:TextView.OnEditorActionListener{
            override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                var result = false
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    // This is the same guard as the load path below, so a saved note lands exactly
                    // where the listener reads from.
                    if(getLessonId() != null && getQuestionId() != null && getCurrentUser() != null && getCurrentUser()?.getUid() != null) {
                        firebaseDatabase
                            .child("gep")
                            .child("users")
                            .child(getCurrentUser()?.getUid()!!)
                            .child("comentario")
                            .child(getLessonId()!!)
                            .child(getQuestionId()!!)
                            .setValue(verTextEdit.text.toString())
                        // The snackbar appears as soon as setValue is called, without waiting for
                        // the write to finish.
                        val snackbar = Snackbar.make(cardView, getString(R.string.sal_anotacoes_salvas), Snackbar.LENGTH_LONG)
                        snackbar.show()
                    }
                }
                // Returning false lets the editor's default handling of the action carry on.
                return result
            }
        })

        if(lessonId != null && questionId != null && currentUser != null && currentUser?.getUid() != null) {
            commentRef = firebaseDatabase
                .child("gep")
                .child("users")
                .child(currentUser?.getUid()!!)
                .child("comentario")
                .child(lessonId!!)
                .child(questionId!!)
            // The listener fires once with the current value and again on each later change, so a
            // remote update overwrites whatever is in the field.
            commentListener = commentRef!!.addValueEventListener(CommentLoadListener(questionId!!, lessonId!!, this,firebaseDatabase))
        }

        noAds == false

    }

    override fun onDestroy() {
        // Detaching here stops database callbacks from reaching a destroyed activity.
        commentListener?.let { commentRef?.removeEventListener(it) }
        super.onDestroy()
    }

    @Override
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result:Boolean = false
        when (item.getItemId()) {
            // The toolbar's up arrow behaves the same as the back button.
            android.R.id.home -> {
                onBackPressed()
                result = true
            }
            else -> result = super.onOptionsItemSelected(item)
        }
        return result
    }

    @Override
    override fun onPause() {
        super.onPause()
    }

    @Override
    override fun onResume() {
        super.onResume()
    }

    /* Funções auxiliares */
    fun parseLessonNumber(mstring: String): String {
        // Each later match overrides an earlier one, and input with no match returns "1". For
        // example, "aula12" matches only "12", so it gives "12". The string "null" has no match
        // and also gives "1".
        var result: String = "1"
        result = if (mstring.contains("01")) "1" else result
        result = if (mstring.contains("02")) "2" else result
        result = if (mstring.contains("03")) "3" else result
        result = if (mstring.contains("04")) "4" else result
        result = if (mstring.contains("05")) "5" else result
        result = if (mstring.contains("06")) "6" else result
        result = if (mstring.contains("07")) "7" else result
        result = if (mstring.contains("08")) "8" else result
        result = if (mstring.contains("09")) "9" else result
        result = if (mstring.contains("10")) "10" else result
        result = if (mstring.contains("11")) "11" else result
        result = if (mstring.contains("12")) "12" else result
        result = if (mstring.contains("13")) "13" else result
        result = if (mstring.contains("14")) "14" else result
        result = if (mstring.contains("15")) "15" else result
        result = if (mstring.contains("16")) "16" else result
        return result
    }

}
