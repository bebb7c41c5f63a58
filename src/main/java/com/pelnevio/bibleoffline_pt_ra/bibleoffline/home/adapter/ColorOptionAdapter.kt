/*
 * Binds a list of ColorOption entries to round colour buttons in a RecyclerView. Each row's
 * colorItem forwards its option and position to clickListener. bind tints the button from intCor
 * and picks an icon from the option's flags.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.model.ColorOption
import com.pelnevio.bibleoffline_pt_kja.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pelnevio.bibleoffline_pt_kja.R.id as ViewIds
import java.util.ArrayList

class ColorOptionAdapter(
    private val notes: ArrayList<ColorOption>,
    private val context: Context,
    val clickListener: (ColorOption, Int) -> Unit)
    : RecyclerView.Adapter<ColorOptionAdapter.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val note = notes[position]
        // The listener is set again on every bind, so a reused row reports its current option and
        // position.
        holder.itemView.findViewById<LinearLayout>(ViewIds.colorItem).setOnClickListener {
            clickListener(note, position)
        }
        holder.bind(note)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.coresrecyclerview, parent, false))
    override fun getItemCount(): Int = notes.count()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // intCor must be non-null, since !! throws otherwise. tipoButton wins over selButton, and
        // plain colours get image 0 so a recycled row loses any earlier icon.
        fun bind(color: ColorOption?) {
            itemView.findViewById<FloatingActionButton>(ViewIds.floatColor).apply {
                contentDescription = color?.catCor
                backgroundTintList = ColorStateList.valueOf(color?.intCor!!)
                if (color.tipoButton) {
                    scaleType = ImageView.ScaleType.CENTER
                    setImageResource(R.drawable.ic_more_horiz_black_24dp)
                } else if (color.selButton) {
                    scaleType = ImageView.ScaleType.CENTER
                    setImageResource(R.drawable.ic_close_black_24dp)
                } else {
                    setImageResource(0)
                }
            }
        }
    }
}
