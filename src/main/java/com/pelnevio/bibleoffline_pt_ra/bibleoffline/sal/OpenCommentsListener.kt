/*
 * Opens SalComentariosProfActivity for a note, passing its aulakey and perguntaAluno as extras;
 * the new-task flag lets the start succeed from a non-activity context.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.content.Context
import android.content.Intent
import android.view.View

import app.model.GepModel

internal class OpenCommentsListener(private val context: Context, private val note: GepModel) : View.OnClickListener {

    override fun onClick(view: View) {
        val intent = Intent(context, SalComentariosProfActivity::class.java)
        intent.putExtra("aulaid", note.aulakey)
        intent.putExtra("perguntaid", note.perguntaAluno)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
