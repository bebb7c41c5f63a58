/*
 * Shows one student's responses for a lesson, each next to the question it answers, in a list.
 * onCreate applies the saved theme, reads the user and lesson keys from the intent, sets up a
 * one-column list (two columns in landscape), shows a progress bar and starts loadQuestions.
 * loadQuestions picks a locale, reads the lesson's questions once from Firebase Realtime Database
 * into the parallel lists answers and questionKeys, and only then calls loadAnswers. loadAnswers
 * reads the student's responses once, copies each response's script onto the question with the
 * same key, attaches StudentAnswerAdapter and hides the progress bar. The calls must run in this
 * order because matching answers needs the question keys.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_kja.R.id as ViewIds
import app.model.GepModel
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Locale

class SalRepostasAlunosActivity : AppCompatActivity() {

    private var adFree: Boolean? = null
    private var userKey = ""
    private var lessonKey = "aula01"
    private var bibleVersion: String? = null

    private var mode = 0
    private lateinit var prefs: SharedPreferences

    /**
     * Question models in database order; after loadAnswers, the ones the student answered carry
     * the response's script.
     */
    val answers = ArrayList<GepModel>()
    // The key of each question in answers, so that an answer goes to the question it was given to.
    private val questionKeys = ArrayList<String?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val backupManager = BackupManager(this)

        this.prefs = this.getSharedPreferences("Options", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        adFree = prefs.getBoolean("compra_noads", false)
        mode = prefs.getInt("modo", 0)
        bibleVersion = prefs.getString("versaob", getString(R.string.versaob))
        if (mode >= 1) {
            setTheme(ThemeHelper.themeFor(mode, true))
        }
        setContentView(R.layout.activity_profetizando_main)

        //Pegar dados
        val extras = intent.extras
        if (extras != null) {
            userKey = extras.getString("userkey", "")
            lessonKey = extras.getString("aulakey", "aula01")
        }

        findViewById<RecyclerView>(ViewIds.recyclerView).setHasFixedSize(true)
        // The variable is typed as LinearLayoutManager, which GridLayoutManager extends, so the
        // landscape branch can swap in a two-column grid.
        var mLayoutManager: LinearLayoutManager = GridLayoutManager(this, 1)
        val resources = resources
        val orientation = resources.configuration.orientation
        if (orientation == ORIENTATION_LANDSCAPE) {
            mLayoutManager = GridLayoutManager(this, 2)
        }
        mLayoutManager.setOrientation(
            LinearLayoutManager.VERTICAL
        )
        findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = mLayoutManager

        // Stays visible until one of the two reads finishes or is cancelled.
        findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE

        loadQuestions()

        if (adFree == false) {
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun loadQuestions() {

        val firebaseDatabase = FirebaseDatabase.getInstance("https://gep-database.example/").getReference("")

        // Keeps only the language prefixes pt, es or fr and falls back to en for anything else or
        // on an exception; for example "de" gives "en".
        var locale = "en"
        try {
            val lang = Locale.getDefault().language
            if (lang != null) {
                locale = if (lang.startsWith(String("pt".toByteArray(), charset("UTF-8")))) {
                    String("pt".toByteArray(), charset("UTF-8"))
                } else if (lang.startsWith(String("es".toByteArray(), charset("UTF-8")))) {
                    String("es".toByteArray(), charset("UTF-8"))
                } else if (lang.startsWith(String("fr".toByteArray(), charset("UTF-8")))) {
                    String("fr".toByteArray(), charset("UTF-8"))
                } else {
                    String("en".toByteArray(), charset("UTF-8"))
                }
            } else {
                locale = String("en".toByteArray(), charset("UTF-8"))
            }
        } catch (e: Exception) {
            locale = String("en".toByteArray(), charset("UTF-8"))
        }

        // The result names the node under "gep" that holds this lesson's questions.
        val versionA: String = ThemeHelper.checkLingua(bibleVersion, locale, "alunos")

        firebaseDatabase.child("gep").child(versionA).child(lessonKey).child("perguntas")
            .addListenerForSingleValueEvent(object : ValueEventListener {

                override fun onCancelled(databaseError: DatabaseError) {
                    findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Both lists are cleared and filled together so that an index in answers and
                    // in questionKeys refers to the same question.
                    answers.clear()
                    questionKeys.clear()
                    for (postSnapshot in dataSnapshot.children) {
                        val tarefasDto = postSnapshot.getValue(
                            GepModel::class.java
                        )
                        answers.add(tarefasDto!!)
                        questionKeys.add(postSnapshot.key)
                    }
                    // Chained here so the responses are read only after the question keys exist;
                    // if this read is cancelled, loadAnswers never runs and the list stays without
                    // an adapter.
                    loadAnswers()
                }
            })
    }

    fun loadAnswers() {
        val firebaseDatabase =
            FirebaseDatabase.getInstance("https://gep-database.example/").getReference("")
        // Responses are stored per user and per lesson, separate from the question tree.
        firebaseDatabase.child("gep").child("tarefas").child(userKey).child(lessonKey).child("respostas")
            .addListenerForSingleValueEvent(object : ValueEventListener {

                // A cancelled read hides the progress bar without setting an adapter, so no
                // answers are shown.
                override fun onCancelled(databaseError: DatabaseError) {
                    findViewById<ProgressBar>(ViewIds.progressBar).visibility =
                        View.GONE
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Each response child goes to the question of the same key, so a skipped
                    // question stays empty.
                    for (postSnapshot in dataSnapshot.children) {
                        val tarefa =
                            postSnapshot.getValue(GepModel::class.java)
                        // indexOf gives -1 for a response key with no matching question, and
                        // getOrNull(-1) returns null, so that response is dropped. With keys [p1,
                        // p2, p3], a response at p2 updates answers[1].
                        answers.getOrNull(questionKeys.indexOf(postSnapshot.key))?.script = tarefa?.script
                    }

                    val recyclerView = findViewById<RecyclerView>(
                        ViewIds.recyclerView
                    )
                    if (recyclerView != null) {
                        // The adapter is built only after the merge, so it shows the final
                        // scripts; a click only writes a log line.
                        recyclerView?.adapter =
                            StudentAnswerAdapter(answers, this@SalRepostasAlunosActivity) { item, position -> Log.e("MyActivity", "Clicked on item  " + item.perguntaAluno + " at position " + position) }
                    }

                    // The progress bar is hidden after the adapter is attached, ending the loading
                    // state started in onCreate.
                    findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
                    findViewById<RecyclerView>(
                        ViewIds.recyclerView
                    )?.adapter?.notifyDataSetChanged()
                }
            })
    }

}
