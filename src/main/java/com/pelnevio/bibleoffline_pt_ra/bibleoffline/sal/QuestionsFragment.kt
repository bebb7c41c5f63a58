/*
 * Shows one step of a lesson as a list of rows. It reads the content live from a Firebase Realtime
 * Database tree under "gep" and turns each node into GepModel rows for a NoteAdapter. newInstance
 * packs the lesson id, step type and role into arguments, and onCreate reads them along with saved
 * preferences. onCreateView then picks the collection and starts at most one of four loaders,
 * based on role and step type. Each loader clears and refills the shared items list in its
 * onDataChange, installs a fresh adapter and hides the progress bar, and every listener is
 * recorded through listen so onDestroyView can detach it.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_kja.R.id as ViewIds
import app.model.GepModel
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import java.util.Locale

/**
 * Create it through Factory.newInstance so onCreate finds its arguments. onCreateView relies on
 * onCreate having already set lessonId, bibleVersion and bookNames before any loader builds a path
 * or a verse label.
 */
class QuestionsFragment : Fragment() {

    /**
     * Key of the lesson node under the collection; every loader dereferences it with !!, so it has
     * to arrive in the arguments.
     */
    private var lessonId: String? = null
    /**
     * Decides which loader runs: the prefixes "pergunta" and "item", or the exact values
     * "objetivo", "conclusao", "instrucao" and "introducao". For the two question loaders it is
     * also the child key read under "perguntas".
     */
    private var stepType: String? = null

    private var listener: QuestionsListener? = null
    /**
     * Only the exact value "Professor" selects the "aulas" branch; anything else, null included,
     * takes the "alunos" branch.
     */
    private var userRole: String? = null

    /**
     * Display names indexed through ThemeHelper.bookIndex when verse rows build their script text.
     */
    private var bookNames: Array<String>? = null
    private var bibleVersion: String? = null
    private var prefs: SharedPreferences? = null
    /**
     * Preference "modo", copied into cor of argument rows, where null falls back to 0.
     */
    private var mode: Int? = null
    /**
     * Shared by all callbacks: each onDataChange clears and rebuilds it, then a new NoteAdapter is
     * built over this same list.
     */
    val items = ArrayList<GepModel>()
    /**
     * Starting value only; onCreateView replaces it with the result of ThemeHelper.checkLingua
     * before any loader reads it.
     */
    private var collection = "aulas"
    /**
     * Stays "en" unless the device locale language starts with "pt", "es" or "fr".
     */
    private var language = "en"
    /**
     * Every query and listener attached through listen, kept so onDestroyView can remove each one.
     */
    private val registered = ArrayList<Pair<Query, ValueEventListener>>()

    /**
     * addValueEventListener returns the listener it was given, so the pair holds exactly what
     * removeEventListener later needs.
     */
    private fun Query.listen(l: ValueEventListener) {
        registered.add(Pair(this, addValueEventListener(l)))
    }

    /**
     * Reads the whole lesson node and shows it as one row whose tipo is the step type, so
     * "objetivo", "conclusao" and "instrucao" all render from the same node. For "objetivo", a
     * non-empty imagem adds a second row typed "video" carrying that value: imagem "abc" gives two
     * rows, while an empty imagem gives one.
     */
    private fun loadLessonSection(stepType: String) {

        val firebaseDatabase = FirebaseDatabase.getInstance("https://gep-database.example/")
        val rootRef: DatabaseReference = firebaseDatabase.getReference("")
        // keepSynced(true) keeps this location cached and synced locally, so the data is available
        // again offline.
        rootRef.keepSynced(true)
        // The path is gep/<collection>/<lessonId>, so collection must already hold the value
        // chosen in onCreateView.
        val dbRef = rootRef.child("gep").child(collection)
        dbRef.child(lessonId!!).listen(
            object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    // On a cancelled read only the spinner is hidden; items and the adapter stay
                    // as they were.
                    view?.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.GONE
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // The listener fires again on each remote change, so clearing first keeps rows
                    // from doubling.
                    items.clear()
                    val gepModel = dataSnapshot.getValue(GepModel::class.java)
                    gepModel?.tipo = stepType
                    items.add(gepModel!!)
                    if (stepType == "objetivo") {
                        if (gepModel!!.imagem != null && gepModel!!.imagem!!.length > 0) {
                            val gepModel1 = GepModel()
                            gepModel1.imagem = gepModel!!.imagem
                            gepModel1.tipo = "video"
                            items.add(gepModel1)
                        }
                    }
                    // view is null once the view is destroyed, so these ?. calls turn a late
                    // callback into a no-op on the UI.
                    view?.findViewById<RecyclerView>(ViewIds.recyclerView)?.adapter =
                        NoteAdapter(items, activity) { itemDto, position ->
                            Log.e(
                                "MyActivity",
                                "Clicked on item  " + itemDto.tipo + " at position " + position
                            )
                        }

                    view?.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.GONE
                    view?.findViewById<RecyclerView>(ViewIds.recyclerView)?.adapter?.notifyDataSetChanged()
                }
            })
    }

    /**
     * Builds the introduction from the "introducao" child. A "pergunta" row comes first if
     * present; then each aurgumentos entry adds a row typed with its key plus an optional
     * "adicional" row. Entries keep the map's own iteration order and are not sorted; for example
     * {"x": {script, adicional}} yields rows pergunta, "x", "adicional".
     */
    private fun loadIntroduction(stepType: String) {
        System.out.print(stepType)
        val firebaseDatabase = FirebaseDatabase.getInstance("https://gep-database.example/")
        val rootRef: DatabaseReference = firebaseDatabase.getReference("")
        rootRef.keepSynced(true)
        val dbRef = rootRef.child("gep").child(collection)
        dbRef.child(lessonId!!).child("introducao").listen(
            object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    view?.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.GONE
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    items.clear()

                    val introModel = dataSnapshot.getValue(GepModel::class.java)


                    if (introModel?.pergunta != null) {
                        val detailModel = GepModel()
                        // Only the "script" value of the pergunta map is carried over.
                        detailModel.script = introModel!!.pergunta!!.get("script")


                        detailModel.tipo = "pergunta"

                        items.add(detailModel)


                    }

                    if (introModel?.aurgumentos != null) {

                        Log.v("inbox", introModel?.aurgumentos.toString())
                        for (entry in introModel!!.aurgumentos!!.entries) {

                            // Each entry value is expected to be a map; a value of any other type
                            // throws ClassCastException at this cast.
                            val map1 = entry.value as Map<*, *>

                            if (map1.get("script") != null) {
                                val detailModel = GepModel()
                                detailModel.script = map1.get("script") as String?

                                detailModel.tipo = entry.key
                                // Argument rows carry the preference mode in cor, or 0 when it is
                                // unavailable.
                                detailModel.cor = mode ?: 0


                                items.add(detailModel)

                            }
                            // Here an empty "adicional" string still produces a row, unlike in
                            // loadQuestionAnswers.
                            if (map1.get("adicional") != null) {
                                val detailModel = GepModel()
                                detailModel.script = map1.get("adicional") as String?

                                detailModel.tipo = "adicional"
                                items.add(detailModel)

                            }

                        }

                    }
                    // Each update replaces any previous adapter with a new one.
                    view?.findViewById<RecyclerView>(ViewIds.recyclerView)?.apply {
                        adapter =
                            NoteAdapter(items, activity) { itemDto, position ->
                                Log.e(
                                    "MyActivity",
                                    "Clicked on item  " + itemDto.tipo + " at position " + position
                                )
                            }


                    }

                    view?.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.GONE

                }
            })
    }

    /**
     * Builds a teacher's view of the question at perguntas/<stepType>. It adds a "pergunta" row,
     * then an "anotacoes" row bound to this lesson and question. Each argument then adds its
     * script row, its verse rows and a non-empty "adicional" row, and a "resposta" row comes last.
     * For example, {"b": {script}, "a": {script, adicional "t"}} yields pergunta, anotacoes, "a",
     * adicional, "b", resposta.
     */
    private fun loadQuestionAnswers(stepType: String) {
        val firebaseDatabase = FirebaseDatabase.getInstance("https://gep-database.example/")
        val rootRef: DatabaseReference = firebaseDatabase.getReference("")
        rootRef.keepSynced(true)
        System.out.print(
            ("111 - "
                    + collection
                    + " - "
                    + lessonId
                    + " - "
                    + "perguntas"
                    + " - " + stepType + " ")
        )
        val dbRef = rootRef.child("gep").child(collection)
        // orderByKey orders the question node's children, but the row order below comes from
        // toSortedMap.
        dbRef.child(lessonId!!).child("perguntas").child(stepType).orderByKey().listen(
            object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    view?.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.GONE
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    items.clear()

                    val questionModel = dataSnapshot.getValue(GepModel::class.java)
                    if (questionModel?.pergunta != null) {
                        val detailModel = GepModel()
                        detailModel.script = questionModel.pergunta!!.get("script")


                        detailModel.tipo = "pergunta"

                        items.add(detailModel)
                        val notes = GepModel()
                        notes.tipo = "anotacoes"
                        // perguntaAluno and aulakey on the notes row identify which question and
                        // lesson the notes belong to.
                        notes.perguntaAluno = stepType
                        notes.aulakey = lessonId
                        items.add(notes)
                    }

                    if (questionModel?.argumentos != null) {
                        // toSortedMap compares keys as strings, so "10" sorts before "2".
                        for (entry in questionModel.argumentos!!.toSortedMap().entries) {

                            val map = entry.value as Map<*, *>
                            if (map.get("script") != null) {
                                val detailModel = GepModel()
                                detailModel.script = map.get("script") as String?

                                detailModel.tipo = entry.key
                                detailModel.cor = mode ?: 0


                                items.add(detailModel)

                            }
                            if (map.get("verisculos") != null) {
                                // Verses are a map whose entries each hold "cap", "livro" and
                                // "ver" as strings.
                                val m = map.get("verisculos") as Map<String, Any>
                                for (ent in m.toSortedMap().entries) {
                                    val map1 = ent.value as Map<*, *>
                                    val detailModel = GepModel()
                                    detailModel.cap = map1.get("cap") as String?
                                    detailModel.livro = map1.get("livro") as String?
                                    detailModel.ver = map1.get("ver") as String?
                                    detailModel.tipo = "versiculo"
                                    // Example: cap "3", ver "16" and a livro whose bookIndex
                                    // selects name N give the script "N 3:16". If bookNames is
                                    // null, the name part prints as "null".
                                    detailModel.script =
                                        String.format(
                                            "%s %s:%s",
                                            bookNames?.get(ThemeHelper.bookIndex(
                                                detailModel.livro
                                            )),
                                            detailModel.cap,
                                            detailModel.ver
                                        )
                                    items.add(detailModel)

                                }

                            }
                            if (map.get("adicional") != null) {

                                // An empty "adicional" string is skipped, so only real text
                                // produces a row.
                                if (map.get("adicional") != "") {
                                    val detailModel = GepModel()
                                    detailModel.script = map.get("adicional") as String?

                                    detailModel.tipo = "adicional"
                                    items.add(detailModel)

                                }

                            }

                        }

                    }
                    // The answer row is added after all arguments and their verses.
                    if (questionModel?.resposta != null) {
                        val detailModel = GepModel()
                        detailModel.script = questionModel.resposta!!.get("script")


                        detailModel.tipo = "resposta"

                        items.add(detailModel)


                    }

                    view?.findViewById<RecyclerView>(ViewIds.recyclerView)?.apply {
                        adapter =
                            NoteAdapter(items, activity) { itemDto, position ->
                                Log.e(
                                    "MyActivity",
                                    "Clicked on item  " + itemDto.tipo + " at position " + position
                                )
                            }


                    }

                    view?.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.GONE

                }
            })
    }

    /**
     * Builds a student's view of the question at perguntas/<stepType>. The first row is a
     * "perguntaAluno" row tagged with the signed-in user, the question key and the lesson. It is
     * followed by one "versiculo" row per verisculos entry, in key order.
     */
    private fun loadStudentQuestion(stepType: String) {
        val firebaseDatabase = FirebaseDatabase.getInstance("https://gep-database.example/")
        val rootRef: DatabaseReference = firebaseDatabase.getReference("")
        rootRef.keepSynced(true)
        System.out.print(
            (collection
                    + " - "
                    + lessonId
                    + " - "
                    + "perguntas"
                    + " - "
                    + stepType
                    + " ")
        )
        val dbRef = rootRef.child("gep").child(collection)
        dbRef.child(lessonId!!).child("perguntas").child(stepType).listen(
            object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    view?.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.GONE
                }


                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    items.clear()

                    val questionModel = dataSnapshot.getValue(GepModel::class.java)
                    if (questionModel?.perguntaAluno != null) {
                        val detailModel = GepModel()
                        detailModel.perguntaAluno = questionModel!!.perguntaAluno!!


                        detailModel.tipo = "perguntaAluno"
                        val mAuth = FirebaseAuth.getInstance()
                        val currentUser: FirebaseUser? = mAuth.getCurrentUser()
                        // alunokey is null when no user is signed in; together with respostakey
                        // and aulakey it identifies where this student's answer belongs.
                        detailModel.alunokey = currentUser?.getUid()
                        detailModel.respostakey = stepType
                        detailModel.aulakey = lessonId

                        items.add(detailModel)


                    }

                    questionModel?.comentario

                    if (questionModel?.verisculos != null) {
                        // Same string-key sorting and "%s %s:%s" script format as the verse rows
                        // in loadQuestionAnswers.
                        for (entry in questionModel.verisculos!!.toSortedMap().entries) {

                            val map1 = entry.value as Map<String, Any>

                            val detailModel = GepModel()
                            detailModel.cap = map1.get("cap") as String?
                            detailModel.livro = map1.get("livro") as String?
                            detailModel.ver = map1.get("ver") as String?
                            detailModel.tipo = "versiculo"
                            detailModel.script = String.format(
                                        "%s %s:%s",
                                        bookNames?.get(ThemeHelper.bookIndex(detailModel.livro)),
                                        detailModel.cap,
                                        detailModel.ver
                                    )
                            items.add(detailModel)

                        }

                    }

                    view?.findViewById<RecyclerView>(ViewIds.recyclerView)?.apply {
                        adapter =
                            NoteAdapter(items, activity) { itemDto, position ->
                                Log.e(
                                    "MyActivity",
                                    "Clicked on item  " + itemDto.tipo + " at position " + position
                                )
                            }


                    }

                    view?.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.GONE

                }
            })
    }

    /**
     * The listener is set only when the host implements QuestionsListener; otherwise it stays
     * null.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is QuestionsListener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The keys match those written by newInstance: param2 is lessonId, param3 is stepType and
        // param4 is userRole.
        arguments?.let {
            it.getInt(ARG_PARAM1)
            lessonId = it.getString(ARG_PARAM2)
            stepType = it.getString(ARG_PARAM3)
            userRole = it.getString(ARG_PARAM4)

        }
        BackupManager(activity)


        // The preferences file "Options" supplies the mode and Bible version read below; these
        // stay null if the fragment has no activity.
        prefs = activity?.getSharedPreferences(
            "Options",
            Context.MODE_PRIVATE
        )

        prefs?.edit()
        prefs?.getBoolean("compra_noads", false)


        mode = prefs?.getInt("modo", 0)


        // The default version is the string resource versaob; bookNames depends on this value, so
        // it must be read first.
        bibleVersion = prefs?.getString("versaob", getString(R.string.versaob))
        bookNames = ThemeHelper.bookNames(bibleVersion, activity)

    }

    /**
     * Sets up the list and spinner, settles the language and collection, then starts the loader
     * for this step; the callbacks later reach this view through view.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View? = inflater.inflate(R.layout.fragment_perguntas, container, false)

        view?.findViewById<RecyclerView>(ViewIds.recyclerView)?.setHasFixedSize(true)
        // A one-column vertical grid lays rows out like a plain list.
        val layoutManager: LinearLayoutManager = GridLayoutManager(activity, 1)
        layoutManager.setOrientation(RecyclerView.VERTICAL)
        view?.findViewById<RecyclerView>(
            ViewIds.recyclerView
        )?.layoutManager = layoutManager
        // The spinner stays visible until a callback hides it; when stepType matches no case
        // below, no query starts and it stays on.
        view?.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.VISIBLE


        System.out.print("Entrei aqui 111 1 " + userRole + " " + stepType)
        try {
            // This local shadows the field, and only the field assignments below persist: locale
            // "pt" gives "pt", while "de" leaves "en".
            val language: String = Locale.getDefault().language
            if (language.startsWith("pt")) this.language = "pt" else if (language.startsWith("es")) this.language =
                "es" else if (language.startsWith("fr")) this.language = "fr"
        } catch (e: java.lang.Exception) {
        }



        System.out.print("Entrei aqui 111 1 " + language + " " + bibleVersion)
        // The collection must be set before any loader runs, since each loader reads it when
        // building its path.
        if (userRole == "Professor") {

            collection = "aulas"

            // Overwrites the literal just assigned with checkLingua's result for the version,
            // language and base name.
            collection = ThemeHelper.checkLingua(
                bibleVersion,
                language,
                "aulas"
            )
            // Teachers get loadQuestionAnswers for steps beginning with "pergunta"; students get
            // loadStudentQuestion for steps beginning with "item".
            if (stepType!!.startsWith("pergunta")) {
                loadQuestionAnswers(stepType!!)
            }

        } else {

            collection = "alunos"
            collection = ThemeHelper.checkLingua(
                bibleVersion,
                language,
                "alunos"
            )

            if (stepType!!.startsWith("item")) {

                System.out.print("Entrei aqui 111")

                loadStudentQuestion(stepType!!)
            }

        }

        // These checks run for both roles and use the collection chosen above. None of these
        // values starts with "pergunta" or "item", so at most one loader starts per view.
        if (stepType == "objetivo" || stepType == "conclusao" || stepType == "instrucao") {

            loadLessonSection(stepType!!)

        }
        if (stepType == "introducao") {

            loadIntroduction(stepType!!)

        }


        return view

    }

    /**
     * Removing every recorded listener stops callbacks after the view is gone. Clearing the list
     * lets a recreated view register afresh without removing the old listeners twice.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        for ((query, l) in registered) query.removeEventListener(l)
        registered.clear()
    }

    override fun onDetach() {
        super.onDetach()
    }


    /**
     * Marker interface with no members; onAttach only checks whether the host implements it.
     */
    interface QuestionsListener

    companion object Factory {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"
        private const val ARG_PARAM3 = "param3"
        private const val ARG_PARAM4 = "param4"

        /**
         * Stores position under param1, the lesson id under param2, the step type under param3 and
         * the role under param4, the layout onCreate reads back.
         */
        fun newInstance(
            position: Int,
            param2: String,
            param3: String,
            param4: String
        ): QuestionsFragment {
            val fragment = QuestionsFragment()
            val args = Bundle()
            args.putInt(ARG_PARAM1, position)
            args.putString(ARG_PARAM2, param2)
            args.putString(ARG_PARAM3, param3)
            args.putString(ARG_PARAM4, param4)
            fragment.setArguments(args)
            return fragment
        }
    }
}
