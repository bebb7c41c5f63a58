/*
 * Shows a list of nullable UserProfile entries as cards, each with a round photo and a display
 * name. onBindViewHolder wires each card's click to clickListener with the profile and its
 * position, then NoteViewHolder.bind fills the views. Photos come from photoURL through Picasso,
 * cropped to a 100 by 100 circle. A missing URL or a failed load shows a tinted account
 * placeholder instead.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.content.Context
import android.graphics.PorterDuff
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.CircleTransform
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import app.model.UserProfile

public class NotesAdapter(private val notes: ArrayList<UserProfile?>,
                          private val context: Context,
                          val clickListener: (UserProfile?, Int) -> Unit)
    : RecyclerView.Adapter<NotesAdapter.NoteViewHolder>() {

    override fun onBindViewHolder(holder: NotesAdapter.NoteViewHolder, position: Int) {
        val note = notes[position]
        // The listener is reattached on every bind because holders are recycled. The position is
        // the one at bind time, so it can be stale if the list changes without a rebind.
        holder.itemView.findViewById<CardView>(R.id.userCard).setOnClickListener { clickListener(note, position)}
        holder.bind(note)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteViewHolder {
        return NotesAdapter.NoteViewHolder(
                LayoutInflater.from(context)
                .inflate(R.layout.sal_card_lista_usuarios, parent, false)
            )
    }

    override fun getItemCount() = notes.size

    public class NoteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(note: UserProfile?) {
            val name: TextView = itemView.findViewById(R.id.displayName)
            val photo: ImageView = itemView.findViewById(R.id.userPhoto)
            val placeholder = VectorDrawableCompat.create(itemView.context.resources, R.drawable.ic_account_circle_black_24dp, itemView.context.theme)

            // TextUtils.isEmpty is true for null, so a null note or a null URL takes the
            // placeholder branch.
            if (!TextUtils.isEmpty(note?.photoURL)) {
                // Clears a tint left by an earlier binding of this recycled view; otherwise the
                // loaded photo would be drawn in the accent color.
                photo.clearColorFilter()
                Picasso.get().load(note?.photoURL).transform(CircleTransform()).resize(100, 100).centerCrop()
                    .into(photo, object : Callback {
                            override fun onError(e: Exception) {
                                photo.setImageDrawable(placeholder)
                                photo.setColorFilter(ThemeHelper.attrColor(itemView.context, R.attr.colorAccent), PorterDuff.Mode.SRC_IN)
                            }
                            override fun onSuccess() {}
                        })
            } else {
                // Cancels any load still pending from an earlier binding, so it cannot replace the
                // placeholder later.
                Picasso.get().cancelRequest(photo)
                photo.setImageDrawable(placeholder)
                photo.setColorFilter(ThemeHelper.attrColor(itemView.context, R.attr.colorAccent), PorterDuff.Mode.SRC_IN)
            }

            // A null note or a null name shows the fixed text "Nome".
            name.text = note?.displayName ?: "Nome"

        }
    }
}
