/*
 * Asks the user to confirm before a note is deleted from a NotesAdapter. Tapping the delete button
 * opens a dialog that can be cancelled. Yes hands the tapped view, whose tag holds the note's
 * preference key, together with this listener's adapter and holder, to DeleteConfirmListener. No
 * only closes the dialog.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.pelnevio.bibleoffline_pt_kja.R;

class NoteDeleteClickListener implements View.OnClickListener {
    final NotesAdapter adapter;
    final NotesAdapter.NoteViewHolder holder;

    NoteDeleteClickListener(NotesAdapter adapter, NotesAdapter.NoteViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;

    }
    @Override
    public void onClick(final View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
        builder.setMessage(adapter.context.getString(R.string.ebookmark));
        builder.setTitle(adapter.context.getString(R.string.anotacoes));
        builder.setCancelable(true);
        builder.setPositiveButton(adapter.context.getString(R.string.yes), new DeleteConfirmListener(this, v));
        // The empty handler just lets the dialog close; nothing is removed.
        builder.setNegativeButton(adapter.context.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.show();


    }
}
