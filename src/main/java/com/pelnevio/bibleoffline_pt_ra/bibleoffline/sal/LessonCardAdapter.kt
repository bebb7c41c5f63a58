/*
 * Shows AulaItem lessons as cards with a title, an optional cover image and a switch, and passes
 * card taps to clickListener with the item and its position. onCreateViewHolder inflates each
 * card. onBindViewHolder wires the tap handler and first gives the switch a listener that only
 * logs. LessonViewHolder.bind then sets the switch from playImage and attaches a listener that
 * writes every later toggle to Firebase Realtime Database under gep/tarefas/<commentLabel>. On
 * recycled cards the logging listener must be attached before isChecked is set, or the previous
 * lesson's writer would fire with this lesson's value.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.util.Log

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.pelnevio.bibleoffline_pt_kja.R
import com.squareup.picasso.Picasso
import com.google.firebase.database.FirebaseDatabase

import com.pelnevio.bibleoffline_pt_kja.R.id as ViewIds
import app.model.AulaItem

class LessonCardAdapter(private val notes: List<AulaItem>,
                        private val context: Context,
                        val clickListener: (AulaItem, Int) -> Unit) :
    RecyclerView.Adapter<LessonCardAdapter.LessonViewHolder>() {

    override fun onBindViewHolder(holder: LessonViewHolder, position: Int) {
        val note = notes[position]

        val noteCardView = holder.itemView.findViewById<CardView>(ViewIds.noteCardView)
        // The lambda captures the note and position from this bind, so a tap reports the values
        // that were current when the card was last bound.
        noteCardView.setOnClickListener { clickListener(note, position) }
        val swtViewCard = holder.itemView.findViewById<Switch>(ViewIds.lessonSwitch)
        swtViewCard.setOnCheckedChangeListener(CheckLogListener)

        // bind() replaces the logging listener with the one that stores the switch state
        holder.bind(note, notes, position)
    }

    /**
     * A shared, stateless listener that only logs, so changing isChecked while it is attached
     * never reaches the database.
     */
    object CheckLogListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            Log.e("MyActivity", "Clicked on item at position $isChecked")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LessonViewHolder {
        val inflater = LayoutInflater.from(context)
        return LessonViewHolder(
            inflater.inflate(
                R.layout.sal_card_alunos_aulas,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return notes.size
    }

    class LessonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(
            note: AulaItem,
            noteList: List<AulaItem>,
            position: Int
        ) {
            val imageView = itemView.findViewById<ImageView?>(ViewIds.coverImage)
            val textView = itemView.findViewById<TextView>(ViewIds.displayName)
            val switchView = itemView.findViewById<Switch>(ViewIds.lessonSwitch)

            // This is set before the new listener is attached, so restoring playImage fires only
            // the logging listener and writes nothing.
            switchView.isChecked = note.playImage
            switchView.setOnCheckedChangeListener(
                CertificateSwitchListener(
                    note, switchView
                )
            )

            textView.text = note.tituloLabel
            // With no URL, any pending Picasso load on this recycled view is cancelled and the
            // image is cleared, so an earlier lesson's cover can neither stay nor arrive late.
            if (note.capaImageURL != null) {
                Picasso.get().load(note.capaImageURL).into(imageView)
            } else if (imageView != null) {
                Picasso.get().cancelRequest(imageView)
                imageView.setImageDrawable(null)
            }
        }

        // Writes the switch state to the database; "aula15" stores the certificate flag under "aula14"
        private class CertificateSwitchListener(
            private val note: AulaItem,
            private val swtView: Switch) : CompoundButton.OnCheckedChangeListener {

            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                val databaseObj =
                    FirebaseDatabase.getInstance("https://gep-database.example/")
                val refDb = databaseObj.getReference("")

                // Only an exact match counts. For any other id, such as "aula3", the value goes to
                // gep/tarefas/<commentLabel>/aula3/ativo.
                if (note.videoID.toString().contentEquals("aula15")){

                    val  rootCheckCertificado = refDb
                        .child("gep")
                        .child("tarefas")
                        .child(note.commentLabel.toString())
                        .child("aula14")
                        .child("certificado")
                    // This writes the switch's current state, which equals isChecked here.
                    // setValue overwrites whatever was stored at that key.
                    rootCheckCertificado.setValue(swtView.isChecked)

                } else {
                    val rootCheckTab1View =
                        refDb.child("gep")
                            .child("tarefas")
                            .child(note.commentLabel.toString())
                            .child(note.videoID.toString())
                            .child("ativo")
                    rootCheckTab1View.setValue(swtView.isChecked)
                }
            }
        }
    }
}
