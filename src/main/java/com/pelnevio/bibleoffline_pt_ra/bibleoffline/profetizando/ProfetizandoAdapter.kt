/*
 * Binds AulaItem entries to profetizando_item rows: three text labels, a cover loaded from a URL
 * with Picasso, and a play icon and an overlay view whose visibility follows two item flags.
 * onCreateViewHolder inflates the row, onBindViewHolder fetches the item by position, attaches the
 * click listener to the card and calls bind. bind looks up every child view each time it runs.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.profetizando

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.model.AulaItem
import com.pelnevio.bibleoffline_pt_kja.R
import com.squareup.picasso.Picasso
import android.widget.ImageView
import android.widget.TextView

class ProfetizandoAdapter (
    private val notes: List<AulaItem>,
    private val context: Context,

    val clickListener: (AulaItem,Int) -> Unit
) : RecyclerView.Adapter<ProfetizandoAdapter.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemDto = notes[position]
        // Each bind replaces the card's listener, so clicks report the item and the position
        // captured at bind time.
        holder.itemView.findViewById<View>(R.id.cardProfetizando).setOnClickListener{
            clickListener(itemDto,position)
        }
        holder.bind(itemDto)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {


        val inflater = LayoutInflater.from(context)

        val view = inflater.inflate(R.layout.profetizando_item, parent, false)
        return ViewHolder(view)
    }


    override fun getItemCount(): Int {
        return notes.size

    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(note: AulaItem) {
            val commentLabelView = itemView.findViewById<TextView>(R.id.labelComment)
            val tituloLabelView = itemView.findViewById<TextView>(R.id.tituloLabel)
            val listLabelView = itemView.findViewById<TextView>(R.id.labelLista)
            val capaImageView = itemView.findViewById<ImageView>(R.id.imageViewCapa)
            val playImageView = itemView.findViewById<ImageView>(R.id.imagePlayCard)
            val viewAtivoView = itemView.findViewById<View>(R.id.viewAtivo)

            // Both branches are set because rows are recycled and would otherwise keep the
            // previous item's visibility; INVISIBLE still reserves the icon's space in the row.
            if (note.playImage){
                playImageView.visibility = View.VISIBLE
            }else{
                playImageView.visibility = View.INVISIBLE
            }
            // The flag is inverted: viewAtivo true removes the overlay view with GONE, and false
            // shows it.
            if (note.viewAtivo){
                viewAtivoView.visibility = View.GONE
            }else{
                viewAtivoView.visibility = View.VISIBLE
            }


            commentLabelView.setText(note.commentLabel)
            tituloLabelView.setText(note.tituloLabel)
            listLabelView.setText(note.listLabel)
            // Picasso loads asynchronously into the view. A null URL cancels any pending load and clears the view.
            if (note.capaImageURL != null) {
                Picasso.get().load(note.capaImageURL).into(capaImageView);
            } else {
                Picasso.get().cancelRequest(capaImageView)
                capaImageView.setImageDrawable(null)
            }
        }
    }
}
