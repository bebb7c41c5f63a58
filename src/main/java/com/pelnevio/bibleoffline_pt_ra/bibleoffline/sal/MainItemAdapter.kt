/*
 * Lists CardInfo entries as rows, each with an accent-tinted icon and a title, and passes a row
 * tap to clickListener with the entry and its position. onCreateViewHolder inflates each row,
 * onBindViewHolder attaches the tap handler and MainItemViewHolder.bind fills in the icon and
 * text. No view references are cached, so every bind looks the views up again.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper

import com.pelnevio.bibleoffline_pt_kja.R.id as ViewIds
import app.model.CardInfo as MainItem

class MainItemAdapter(private val notes: List<MainItem>,
                      private val context: Context,
                      val clickListener: (MainItem, Int) -> Unit) :
    RecyclerView.Adapter<MainItemAdapter.MainItemViewHolder>() {

    override fun onBindViewHolder(holder: MainItemViewHolder, position: Int) {
        val note = notes[position]

        val noteCardView = holder.itemView.findViewById<LinearLayout>(ViewIds.itemLayout)
        // The listener is replaced on every bind, so a recycled row reports only its current entry
        // and its bind-time position.
        noteCardView.setOnClickListener { clickListener(note, position) }

        holder.bind(note)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainItemViewHolder {
        val inflater = LayoutInflater.from(context)
        return MainItemViewHolder(
            inflater.inflate(
                R.layout.salmain_item,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return notes.size
    }

    class MainItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(note: MainItem) {
            val textTitle = itemView.findViewById<TextView>(ViewIds.tituloLabel)

            val imageView = itemView.findViewById<ImageView>(ViewIds.iconImage)

            val resources = itemView.context.resources
            val theme = itemView.context.theme
            // A null imageInt gives a null drawable, which clears any icon left from a previous
            // bind. Otherwise the resource is inflated as a vector using the context's theme.
            val icomoon = note.imageInt
                ?.let {
                VectorDrawableCompat.create(resources, it, theme)
            }

            imageView.setImageDrawable(
                    icomoon)
            // SRC_IN keeps the icon's shape from its alpha channel but paints it entirely in the
            // theme's colorAccent, whatever colors the vector defines.
            imageView.setColorFilter(
                    ThemeHelper.attrColor(itemView.context, R.attr.colorAccent),
                PorterDuff.Mode.SRC_IN)
            textTitle.text = note.titleLabel
        }
    }
}
