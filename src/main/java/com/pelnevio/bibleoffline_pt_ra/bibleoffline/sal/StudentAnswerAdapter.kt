/*
 * Shows a list of GepModel notes as RecyclerView rows and reports card taps through clickListener.
 * onCreateViewHolder inflates one row layout, and onBindViewHolder wires the tap and then lets the
 * holder fill the row. Each row shows the note's perguntaAluno as its title and its script inside
 * a text input labelled as the student's answer.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.model.GepModel
import com.pelnevio.bibleoffline_pt_kja.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.pelnevio.bibleoffline_pt_kja.R.id as ViewIds

class StudentAnswerAdapter(private val notes: List<GepModel>, private val context: Context, val clickListener: (GepModel, Int) -> Unit) : RecyclerView.Adapter<StudentAnswerAdapter.StudentAnswerViewHolder>() {
    override fun onBindViewHolder(holder: StudentAnswerViewHolder, position: Int) {
        val note = notes[position]
        // The listener is set again on every bind, so a recycled row reports the note it now
        // shows. The position is the one captured at bind time.
        holder.itemView.findViewById<CardView>(ViewIds.itemCard).setOnClickListener { clickListener(note, position) }
        holder.bind(note)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StudentAnswerViewHolder {
        val view = LayoutInflater.from(context)
                .inflate(R.layout.sal_item_resposta_aluno, parent, false)
        return StudentAnswerViewHolder(view)
    }

    override fun getItemCount(): Int {
        return notes.size
    }

    class StudentAnswerViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bind(note: GepModel) {
            val texto = itemView.findViewById<TextView>(ViewIds.texto)
            val titulo = itemView.findViewById<TextView>(ViewIds.titulo)
            val verButton = itemView.findViewById<Button>(ViewIds.verButton)
            val verTextInput = itemView.findViewById<TextInputLayout>(ViewIds.verTextInput)
            val text = itemView.findViewById<TextInputEditText>(ViewIds.verEditText)


            // Visibility is set on every bind, so a recycled row always ends up with the text and
            // button hidden and the title and input shown.
            texto.visibility = View.GONE
            titulo.visibility = View.VISIBLE
            verButton.visibility = View.GONE
            verTextInput.visibility = View.VISIBLE

            titulo.text = note.perguntaAluno
            verTextInput.hint = "Resposta feita pelo Aluno"
            text.setText(note.script)
        }
    }
}
