/*
 * Shows a fixed list of CardInfo entries as rows, each with a tinted vector icon and a title, and
 * reports taps to the caller. The adapter inflates a row, and on each bind it sets the row's tap
 * handler before the view holder fills the icon and text.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.auth.notes

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.pelnevio.bibleoffline_pt_kja.R

import com.pelnevio.bibleoffline_pt_kja.R.id as ViewIds

import app.model.CardInfo

class NotesAdapter(private val notes: List<CardInfo>, private val context: Context, val clickListener: (CardInfo,Int) -> Unit) :
        RecyclerView.Adapter<NotesAdapter.NoteViewHolder>() {

    override fun onBindViewHolder(holder: NoteViewHolder, position: Int) {
        val item = notes[position]

        // The listener is set again on every bind, so a recycled row reports the item and position
        // it was last bound to.
        holder.itemView.findViewById<ConstraintLayout>(ViewIds.itemLayout).setOnClickListener {clickListener(item, position)}

        holder.bindNote(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteViewHolder {

        val layoutInflater = LayoutInflater.from(context)
        // Passing parent with attachToRoot false gives the row its parent's layout params, while
        // RecyclerView attaches the view itself.
        val cellForRow = layoutInflater.inflate(R.layout.perfil_item, parent, false)
        return NoteViewHolder(cellForRow)

    }


    override fun getItemCount(): Int {
        return notes.count()
    }


    class NoteViewHolder(itemView: View) :RecyclerView.ViewHolder(itemView) {

        fun bindNote(item: CardInfo) {
            val noteIcon = itemView.findViewById<TextView>(ViewIds.tituloLabel)
            val img = itemView.findViewById<ImageView>(ViewIds.itemIcon)

            // When imageInt is null, the let yields null, so the icon is cleared and the old
            // drawable of a recycled row does not show.
            img.setImageDrawable(item.imageInt?.let {
                VectorDrawableCompat.create(itemView.context.resources, it, itemView.context.theme)
            }
            )
            // SRC_IN keeps the icon's shape and paints it entirely in the biblia_numero color.
            img.setColorFilter(ContextCompat.getColor(itemView.context,R.color.biblia_numero), PorterDuff.Mode.SRC_IN)
            noteIcon.text = item.titleLabel
        }

    }
}
