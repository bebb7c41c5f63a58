/*
 * Shows a list of GepModel items in a RecyclerView and lays out each card according to the item's
 * tipo string. onCreateViewHolder inflates one shared row layout. onBindViewHolder wires the card
 * click to the caller's clickListener and then calls NoteViewHolder.bindNote, which resets the
 * optional views before applying the branch for that tipo. For student questions the holder reads
 * the stored answer once from Firebase Realtime Database and writes edits back to the same path
 * when Done is pressed or focus is lost. The other types show static text, a video thumbnail, or a
 * button that opens a dialog or another activity.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.android.youtube.FullscreenDemoActivity
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso

import com.pelnevio.bibleoffline_pt_kja.R.id as ViewIds
import app.model.GepModel

/**
 * notes is indexed directly by adapter position, so its size and order must match what the
 * RecyclerView was last told. activity supplies both the inflater and the application object
 * passed to each bind.
 */
internal class NoteAdapter(
    private val notes: List<GepModel>,
    private val activity: FragmentActivity?,
    val clickListener: (GepModel, Int) -> Unit
) : RecyclerView.Adapter<NoteAdapter.NoteViewHolder>() {

    override fun onBindViewHolder(holder: NoteViewHolder, position: Int) {
        val note = notes[position]
        // The position is captured when the row is bound, so if items move without a rebind, the
        // listener reports the old index alongside the note.
        holder.itemView.findViewById<CardView>(ViewIds.card).setOnClickListener { clickListener(note, position) }
        // The application, not the activity, is passed as the context, and the !! makes binding
        // throw when activity is null.
        holder.bindNote(note, activity?.application!!)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteViewHolder {
        val inflater = LayoutInflater.from(activity)
        // attachToRoot is false because the RecyclerView adds the row itself; passing parent still
        // lets the layout params resolve against it.
        val view = inflater.inflate(R.layout.sal_item, parent, false)
        return NoteViewHolder(view)
    }

    override fun getItemCount() = notes.size

    /**
     * One recycled row: the same views are reused for different notes, so bindNote has to set
     * every view state it relies on.
     */
    internal class NoteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var saved: Boolean = false
        /**
         * Holds the answer as last loaded from or written to the database, so that a focus change
         * can skip writing an unchanged answer; it starts empty for each new holder.
         */
        var lastText: String = ""

        fun bindNote(note: GepModel, context: Context) {

            val texto = itemView.findViewById<TextView>(ViewIds.texto)
            val titulo = itemView.findViewById<TextView>(ViewIds.titulo)
            val verButton = itemView.findViewById<Button>(ViewIds.verButton)
            val verTextInput = itemView.findViewById<TextInputLayout>(ViewIds.verTextInput)
            val verTextEdit = itemView.findViewById<TextInputEditText>(ViewIds.verTextEdit)
            val videoGroup = itemView.findViewById<ConstraintLayout>(ViewIds.video)
            val thumbnail = itemView.findViewById<ImageView>(ViewIds.videoImage)

            // These defaults undo whatever the previous note on this recycled row showed, and each
            // tipo branch below then turns on only the views it needs.
            texto.visibility = View.VISIBLE
            titulo.visibility = View.VISIBLE
            verButton.visibility = View.GONE
            verTextInput.visibility = View.GONE
            videoGroup.visibility = View.GONE
            // Tagging the field with the bound note lets the asynchronous database callbacks below
            // check whether this row still shows the same note.
            verTextEdit.tag = note

            // For a student question, the heading and body show the question and the input field
            // is made visible for the answer.
            if (note.tipo == "perguntaAluno") {
                texto.visibility = View.VISIBLE
                titulo.visibility = View.VISIBLE
                verButton.visibility = View.GONE
                verTextInput.visibility = View.VISIBLE

                titulo.text = itemView.context.getString(R.string.sal_pergunta)
                titulo.setTextColor(ThemeHelper.attrColor(itemView.context, R.attr.colorAccent))
                texto.text = note.perguntaAluno
                verTextInput.hint = itemView.context.getString(R.string.sal_resposta_hint)
                // Making Done the keyboard action is what lets the editor listener below save the
                // answer on confirmation.
                verTextEdit.imeOptions = EditorInfo.IME_ACTION_DONE
                verTextEdit.setRawInputType(InputType.TYPE_CLASS_TEXT)

                // Pressing Done writes the whole field to
                // gep/tarefas/<alunokey>/<aulakey>/respostas/<respostakey>/script, shows a
                // confirmation and records the text in lastText; returning false leaves the action
                // unconsumed, so the default keyboard handling still runs.
                verTextEdit.setOnEditorActionListener { v, actionId, event ->
                    when (actionId) {
                        EditorInfo.IME_ACTION_DONE -> {
                            // The same database instance and child path are built here, in the
                            // focus handler and for the initial read, so a change to the path has
                            // to be made in all three places.
                            val mfirebaseDatabase = FirebaseDatabase.getInstance("https://gep-database.example/")
                            val mreference = mfirebaseDatabase.getReference("")
                            val mchildreferenceAuxA = mreference.child("gep").child("tarefas")
                                .child(note.alunokey.toString()).child(note.aulakey.toString()).child("respostas")
                                .child(note.respostakey.toString()).child("script")
                            // setValue replaces the stored string, and toString on the keys means
                            // that a null key becomes a child literally named null.
                            mchildreferenceAuxA.setValue(verTextEdit.text.toString())
                            Snackbar.make(
                                verTextEdit.rootView, itemView.context.getString(R.string.sal_resposta_salva),
                                Snackbar.LENGTH_LONG
                            ).show()
                            lastText = verTextEdit.text.toString()

                            false
                        }
                        else -> false
                    }
                }

                // Saves the answer when the field loses focus, unless it was already saved or is unchanged
                verTextEdit.setOnFocusChangeListener { view1, b ->
                    if (!b) {
                        if (saved.not()) {
                            // An empty field is never written on focus loss, so clearing the
                            // answer and leaving the field keeps the old stored value.
                            if (verTextEdit.text!!.length >= 1) {
                                // The text is only written when it differs from the value last
                                // loaded from or saved to the database.
                                if (lastText.contentEquals(verTextEdit.text.toString()).not()) {
                                    val mfirebaseDatabase = FirebaseDatabase.getInstance("https://gep-database.example/")
                                    val mreference = mfirebaseDatabase.getReference("")
                                    val mchildreferenceAuxA = mreference.child("gep").child("tarefas")
                                        .child(note.alunokey.toString()).child(note.aulakey.toString())
                                        .child("respostas").child(note.respostakey.toString()).child("script")
                                    mchildreferenceAuxA.setValue(verTextEdit.text.toString())
                                    Snackbar.make(
                                        verTextEdit.rootView,
                                        itemView.context.getString(R.string.sal_resposta_salva), Snackbar.LENGTH_LONG
                                    ).show()
                                    saved = false
                                }
                            }
                        }
                    }
                }

                // The stored answer is read once per bind rather than observed, so later changes
                // in the database reach this row only when it is bound again.
                val mfirebaseDatabase = FirebaseDatabase.getInstance("https://gep-database.example/")
                val mreference = mfirebaseDatabase.getReference("")
                val mchildreferenceAuxA = mreference.child("gep").child("tarefas")
                    .child(note.alunokey.toString()).child(note.aulakey.toString()).child("respostas")
                    .child(note.respostakey.toString()).child("script")

                // Loads the stored answer into the field
                mchildreferenceAuxA.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // If the row was rebound to another note before the read finished, the
                        // result is dropped instead of overwriting that note's field.
                        if (verTextEdit.tag !== note) return
                        verTextEdit.setText(dataSnapshot.getValue(String::class.java))
                        // Syncing lastText here means that leaving the field without editing does
                        // not write the loaded value back.
                        lastText = verTextEdit.text.toString()
                    }
                    // On a read error the field is cleared.
                    override fun onCancelled(databaseError: DatabaseError) {
                        if (verTextEdit.tag !== note) return
                        verTextEdit.setText("")
                        lastText = ""
                    }
                })
            }

            // A video row shows only the heading and, when imagem is non-empty, the thumbnail
            // group; imagem serves as the YouTube video id both in the thumbnail URL and in the
            // EXTRALINK extra.
            if (note.tipo == "video") {
                if (note.imagem != null) {
                    titulo.text = itemView.context.getString(R.string.sal_video)
                    titulo.setTextColor(ThemeHelper.attrColor(itemView.context, R.attr.colorAccent))
                    texto.visibility = View.GONE
                    titulo.visibility = View.VISIBLE
                    verButton.visibility = View.GONE
                    verTextInput.visibility = View.GONE
                    if (note.imagem!!.isEmpty().not()) {

                        videoGroup.visibility = View.VISIBLE
                        Picasso.get().load("https://img.youtube.com/vi/${note.imagem}/0.jpg").into(thumbnail)

                        videoGroup.setOnClickListener {

                                // The row was inflated from the activity, so its context can start
                                // FullscreenDemoActivity directly with the id and a fixed title
                                // string.
                                val intent = Intent(itemView.context, FullscreenDemoActivity::class.java)
                                intent.putExtra("EXTRALINK", note.imagem)
                                intent.putExtra(
                                    "EXTRATITLE",itemView.context.getString(
                                    R.string.sal_explicao_aula))
                                itemView.context.startActivity(intent)
                        }

                    }else{
                        videoGroup.visibility = View.GONE
                    }
                }
            }

            // The text-only types objetivo, instrucao, conclusao, pergunta and resposta keep the
            // default visibility and differ only in which field fills the body and which heading
            // is shown.
            if (note.tipo == "objetivo") {
                texto.text = note.objetivo
                titulo.text = itemView.context.getString(R.string.sal_objetivo)
                titulo.setTextColor(ThemeHelper.attrColor(itemView.context, R.attr.colorAccent))
            }

            if (note.tipo == "instrucao") {
                texto.text = note.instrucao
                titulo.text = itemView.context.getString(R.string.sal_instrucao)
                titulo.setTextColor(ThemeHelper.attrColor(itemView.context, R.attr.colorAccent))
            }

            if (note.tipo == "conclusao") {
                texto.text = note.conclusao
                titulo.text = itemView.context.getString(R.string.sal_conclusao)
                titulo.setTextColor(ThemeHelper.attrColor(itemView.context, R.attr.colorAccent))
            }

            if (note.tipo == "pergunta") {
                texto.text = note.script
                titulo.text = itemView.context.getString(R.string.sal_pergunta)
                titulo.setTextColor(ThemeHelper.attrColor(itemView.context, R.attr.colorAccent))
            }

            if (note.tipo == "resposta") {
                texto.text = note.script
                titulo.text = itemView.context.getString(R.string.sal_resposta)
                titulo.setTextColor(ThemeHelper.attrColor(itemView.context, R.attr.colorAccent))
            }

            // Unlike the equality checks above, this dereferences tipo with !!, so a note whose
            // tipo is null throws here.
            if (note.tipo!!.startsWith("argumento")) {

                texto.text = note.script
                val s = note.tipo
                // Only the digits of tipo are kept and then mapped: argumento03 yields 03, then 3,
                // and the heading reads 3ª followed by the explanation label and a colon.
                val mampm = extractChapterNumber(s!!.filter(Char::isDigit))
                titulo.text = mampm + "ª " + itemView.context.getString(R.string.sal_explicacao) + ":"

                // cor equal to 1 selects a white heading, and any other value gives black.
                if (note.cor == 1) {
                    titulo.setTextColor(Color.WHITE)
                } else {
                    titulo.setTextColor(Color.BLACK)
                }
            }

            // Comment rows hide the text block and show a single button that opens a dialog with
            // comentario; the OK listener does nothing, so the dialog just closes.
            if (note.tipo == "comentario") {
                texto.visibility = View.GONE
                titulo.visibility = View.GONE
                verButton.visibility = View.VISIBLE
                verTextInput.visibility = View.GONE
                videoGroup.visibility = View.GONE

                verButton.text = itemView.context.getString(R.string.sal_comentario)

                verButton.setOnClickListener {
                    val builder = AlertDialog.Builder(itemView.context)
                    builder.setTitle(itemView.context.getString(R.string.sal_comentario))
                    builder.setMessage(note.comentario)
                    builder.setPositiveButton(
                        itemView.context.getString(android.R.string.ok),
                        CommentDismissListener
                    )
                    builder.show()
                }
            }

            // This button uses the application context passed to bindNote, which is why
            // OpenCommentsListener adds the new-task flag when it starts the activity.
            if (note.tipo == "anotacoes") {
                texto.visibility = View.GONE
                titulo.visibility = View.GONE
                verButton.visibility = View.VISIBLE
                verTextInput.visibility = View.GONE
                videoGroup.visibility = View.GONE

                verButton.text = context.getString(R.string.sal_anotacoes)

                verButton.setOnClickListener(
                    OpenCommentsListener(
                        context,
                        note
                    )
                )
            }

            // adicional reuses the comment heading and dialog but shows script instead of
            // comentario.
            if (note.tipo == "adicional") {
                texto.visibility = View.GONE
                titulo.visibility = View.GONE
                verButton.visibility = View.VISIBLE
                verTextInput.visibility = View.GONE
                videoGroup.visibility = View.GONE

                verButton.text = itemView.context.getString(R.string.sal_comentario)

                verButton.setOnClickListener {
                    val builder = AlertDialog.Builder(itemView.context)
                    builder.setTitle(itemView.context.getString(R.string.sal_comentario))
                    builder.setMessage(note.script)
                    builder.setPositiveButton(
                        itemView.context.getString(android.R.string.ok),
                        AdditionalDismissListener
                    )
                    builder.show()
                }
            }

            // For a verse, the button label is the script text, and tapping it opens
            // TextoBiblicoActivity with book, chapter and verse as extras; verisculos is only
            // logged.
            if (note.tipo == "versiculo") {
                texto.visibility = View.GONE
                titulo.visibility = View.GONE
                verButton.visibility = View.VISIBLE
                verTextInput.visibility = View.GONE
                videoGroup.visibility = View.GONE

                verButton.text = note.script

                verButton.setOnClickListener {
                    Log.v("TextoBiblico", note.verisculos.toString())
                    val intent = Intent(itemView.context, TextoBiblicoActivity::class.java)
                    intent.putExtra("bibleoffline.sal.LIVRO", note.livro)
                    intent.putExtra("bibleoffline.sal.CAP", note.cap)
                    intent.putExtra("bibleoffline.sal.VER", note.ver)
                    itemView.context.startActivity(intent)
                }
            }
        }

        // Maps a two-digit prefix ("01".."16") to its number; defaults to "1"
        fun extractChapterNumber(mstring: String): String {

            // The sixteen codes share no two-character prefix, so at most one check matches and
            // their order does not matter. Anything unmatched keeps the default: 17 gives 1, and
            // so does a lone 3, because it lacks the leading zero.
            var chapterNumber = "1"

            if (mstring.startsWith("01"))
                chapterNumber = "1"

            if (mstring.startsWith("02"))
                chapterNumber = "2"

            if (mstring.startsWith("03"))
                chapterNumber = "3"

            if (mstring.startsWith("04"))
                chapterNumber = "4"

            if (mstring.startsWith("05"))
                chapterNumber = "5"

            if (mstring.startsWith("06"))
                chapterNumber = "6"

            if (mstring.startsWith("07"))
                chapterNumber = "7"

            if (mstring.startsWith("08"))
                chapterNumber = "8"

            if (mstring.startsWith("09"))
                chapterNumber = "9"

            if (mstring.startsWith("10"))
                chapterNumber = "10"

            if (mstring.startsWith("11"))
                chapterNumber = "11"

            if (mstring.startsWith("12"))
                chapterNumber = "12"

            if (mstring.startsWith("13"))
                chapterNumber = "13"

            if (mstring.startsWith("14"))
                chapterNumber = "14"

            if (mstring.startsWith("15"))
                chapterNumber = "15"

            if (mstring.startsWith("16"))
                chapterNumber = "16"

            return  chapterNumber
        }

    }
}
