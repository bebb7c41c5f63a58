/*
 * Shows plan cards in a RecyclerView, each with a title, a second line of text and a picture
 * fetched over the network. onCreateViewHolder inflates the card layout, and onBindViewHolder
 * fills it from the item at that position and sends taps on the card to clickListener with the
 * item and its position. updateList swaps in a new list and makes every row rebind.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.squareup.picasso.Picasso
import app.model.ListItemInfo

/**
 * items is a var only so updateList can replace it; clickListener receives the tapped item and the
 * position it was bound at.
 */
class CardPlanAdapter(private var items: List<ListItemInfo>, private val context: Context, val clickListener: (ListItemInfo,Int) -> Unit) : RecyclerView.Adapter<CardPlanAdapter.CardViewHolder>() {

    override fun getItemCount() = items.size


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val inflatedView = LayoutInflater.from(context).inflate(R.layout.cardsearchplanos, parent, false)
        return CardViewHolder(inflatedView)
    }



    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<TextView>(R.id.string_titulo).text = item.title.toString()
        holder.itemView.findViewById<TextView>(R.id.string_descricao).text = item.titulobtn.toString()

        // URL DO CODIGO OFFLINE
        val url = ThemeHelper.baseUrl()

        // The image path is the base URL plus "/drawable/" plus namecod plus ".jpg", so namecod
        // "p1" loads "<base>/drawable/p1.jpg"; the grey drawable shows while loading and also when
        // the load fails.
        Picasso.get()
            .load("$url/drawable/"+ item.namecod +".jpg")
            .placeholder(R.drawable.degrade_bgrey)
            .error(R.drawable.degrade_bgrey)
            .into(holder.itemView.findViewById<ImageView>(R.id.cafoto))

        // The listener is set again on every bind so that a recycled card reports the item it now
        // shows.
        holder.itemView.findViewById<CardView>(R.id.card_view_bible).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                clickListener(item,position)
            }
        })
        holder.bind(item, items, position)
    }

    class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: ListItemInfo, yearList: List<ListItemInfo>, position: Int) {
            itemView.findViewById<ImageView>(R.id.cafoto)
            itemView.findViewById<TextView>(R.id.string_descricao)
            itemView.findViewById<TextView>(R.id.string_titulo)
        }
    }

    /**
     * No diff is computed, so notifyDataSetChanged rebinds all visible rows; the adapter keeps the
     * given list itself rather than a copy.
     */
    fun updateList(contactListModels: List<ListItemInfo>) {
        this.items = ArrayList()
        this.items = contactListModels
        this.notifyDataSetChanged()
    }



}
