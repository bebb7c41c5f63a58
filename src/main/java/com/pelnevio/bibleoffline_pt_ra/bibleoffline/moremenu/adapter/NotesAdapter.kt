/*
 * Shows a list of CardInfo entries as menu rows in a RecyclerView. onCreateViewHolder inflates one
 * moremenu_item layout per holder. onBindViewHolder attaches a click handler that reports the
 * entry and its position to clickListener, then NoteViewHolder.bind styles the row. colorIcon
 * picks the style: -1 makes a bold header with no icon, -2 keeps the row's existing style, 0 or 1
 * tint the icon, and other values show the icon without changing its tint. setNotes swaps the
 * whole list and redraws every row.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.moremenu.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.google.android.material.floatingactionbutton.FloatingActionButton
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.pelnevio.bibleoffline_pt_kja.R.id as ViewIds
import app.model.CardInfo

class NotesAdapter(
    private var notes: List<CardInfo>,
    private val context: Context,
    val clickListener: (CardInfo, Int) -> Unit
) : RecyclerView.Adapter<NotesAdapter.NoteViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): NoteViewHolder {
        val view = LayoutInflater
            .from(context)
            .inflate(R.layout.moremenu_item, parent, false)

        return NoteViewHolder(view)
    }

    override fun getItemCount() = notes.size

    override fun onBindViewHolder(
        holder: NoteViewHolder,
        position: Int
    ) {
        val note = notes[position]

        // Set again on every bind, so a recycled row reports the note it currently shows; the
        // position is fixed at bind time.
        holder.itemView.findViewById<ConstraintLayout>(ViewIds.itemLayout)
            .setOnClickListener {
                clickListener(note, position)
            }

        holder.bind(note)
    }

    class NoteViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

        fun bind(note: CardInfo) {
            val labelTv = itemView.findViewById<TextView>(ViewIds.tituloLabel)
            val cardIcon = itemView.findViewById<FloatingActionButton>(ViewIds.capaImage)
            val ctaTv = itemView.findViewById<ImageView>(ViewIds.seguirImage)
            val progressDown = itemView.findViewById<ProgressBar>(ViewIds.progressBarDownload)
            val res = itemView.context.resources
            val theme = itemView.context.theme


            // A null imageInt passes null and clears the icon.
            cardIcon.setImageDrawable(note.imageInt?.let { it1 ->
                VectorDrawableCompat.create(res, it1, theme)
            })
            Log.v("Jonas", "${note.colorIcon}")

            if (note.colorIcon != -1) {
                // -2 leaves the row's current style untouched
                if (note.colorIcon != -2) {
                    // Undoes header styling a recycled row may still carry: bold text and a hidden
                    // icon and arrow.
                    labelTv.setTypeface(labelTv.typeface, Typeface.NORMAL)
                    cardIcon.show()
                    ctaTv.visibility = View.VISIBLE
                    // Matches only colorIcon == 0: null or any non-zero value makes the negated
                    // test false, so 1 skips this tint.
                    if (!(note.colorIcon == null || note.colorIcon!=0))cardIcon.backgroundTintList =
                        ColorStateList.valueOf( ContextCompat.getColor(
                            itemView.context,
                            R.color.icon_colors
                        ));
                    // Matches only colorIcon == 1 and tints the icon with the theme's accent
                    // colour.
                    if (!(note.colorIcon == null || note.colorIcon!=1))cardIcon.backgroundTintList =
                        ColorStateList.valueOf(ThemeHelper.attrColor(itemView.context, R.attr.colorAccent))
                }
            }else{ // header row
                cardIcon.hide()
                ctaTv.visibility = View.GONE
                // Padding is in pixels and adds space above the header text.
                labelTv.setPadding(0, 30,0,0)
                labelTv.setTypeface(labelTv.typeface, Typeface.BOLD);
            }
            labelTv.text = note.titleLabel
            if(note.progressDown < 0){
                // INVISIBLE keeps the bar's space, so rows with and without progress share the
                // same layout.
                progressDown.visibility = View.INVISIBLE
            } else {
                progressDown.visibility = View.VISIBLE
                progressDown.progress = note.progressDown
            }


        }
    }

    fun setNotes(notes: List<CardInfo>?) {
        // A null argument leaves an empty list, and copying into a new list keeps later changes to
        // the caller's list out of the adapter.
        this.notes = mutableListOf<CardInfo>().apply {
            notes?.let { this.addAll(it) }
        }

        notifyDataSetChanged()
    }
}
