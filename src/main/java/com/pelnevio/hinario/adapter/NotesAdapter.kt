/*
 * Shows a list of note strings in a RecyclerView, one inflated adapter_item card per note.
 * onBindViewHolder puts each note's text into the card through NoteViewHolder.bindNote and
 * attaches a tap handler that passes that note and its position to the clickListener supplied by
 * the caller.
 */
package com.pelnevio.hinario.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_kja.hinario.R
import com.pelnevio.bibleoffline_pt_kja.R.id as HinarioIds

class NotesAdapter
(private val notes: List<String>, private val context: Context,
 val clickListener: (String, Int) -> Unit
) : RecyclerView.Adapter<NotesAdapter.NoteViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): NoteViewHolder {
        return NoteViewHolder(LayoutInflater.from(context).inflate(
                R.layout.adapter_item, parent, false))
    }

    override fun onBindViewHolder(holder: NoteViewHolder,
                                  position: Int) {

        val note = notes[position]
        // A new listener is set on every bind and captures this bind's note and position, so a
        // recycled holder replaces the handler from its previous item.
        holder.itemView.findViewById<CardView>(HinarioIds.cardView).setOnClickListener { clickListener(note, position) }

        holder.bindNote(note)
    }


    override fun getItemCount(): Int {
        return notes.size
    }

    class NoteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindNote(note: String) {
            itemView.findViewById<TextView>(HinarioIds.resultText).text = note
        }
    }
}
