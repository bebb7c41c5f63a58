/*
 * Binds a list of CardInfo entries to podcast_item rows in a RecyclerView, showing each entry's
 * title and optional drawable cover. onCreateViewHolder inflates a row, onBindViewHolder looks up
 * the entry by position, wires the card's click to the caller's listener, then lets
 * ViewHolder.bind fill the views.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.podcast.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.model.CardInfo
import com.pelnevio.bibleoffline_pt_kja.R
import android.widget.ImageView
import android.widget.TextView

class PodcastAdapter(
    private var notes: List<CardInfo>,
    private val context: Context,

    val clickListener: (CardInfo,Int) -> Unit
) : RecyclerView.Adapter<PodcastAdapter.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemDto = notes[position]
        // The listener is replaced on each bind, so a recycled row reports the entry and position
        // it was last bound to.
        holder.itemView.findViewById<View>(R.id.cardProfetizando).setOnClickListener{
            clickListener(itemDto,position)
        }
        holder.bind(itemDto)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {


        val inflater = LayoutInflater.from(context)

        val view = inflater.inflate(R.layout.podcast_item, parent, false)
        return ViewHolder(view)
    }


    override fun getItemCount(): Int {
        return notes.size

    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(note: CardInfo) {
            val tituloLabelView = itemView.findViewById<TextView>(R.id.tituloLabel)
            val imageView = itemView.findViewById<ImageView>(R.id.imageViewCapa)
            val seguirImageView = itemView.findViewById<ImageView>(R.id.imageViewSeguir)
            // A null imageInt makes let yield null, which clears the image so a recycled row shows
            // no stale cover.
            imageView.setImageDrawable(
                    note.imageInt?.let {
                        ContextCompat.getDrawable(itemView.context, it)
                    }
            )

            // Passing the current typeface with NORMAL resets the text style on every bind.
            tituloLabelView.setTypeface(tituloLabelView.typeface, Typeface.NORMAL)
            seguirImageView.visibility =View.VISIBLE
            tituloLabelView.setText(note.titleLabel)
        }
    }
}
