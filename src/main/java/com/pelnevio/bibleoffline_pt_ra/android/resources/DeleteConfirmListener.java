package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.pelnevio.bibleoffline_pt_ra.bibleoffline.notes.CardNote;

/**
 * On confirmation, removes the note's preference key, then its list entry.
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final NoteDeleteClickListener owner;
    final View view;

    DeleteConfirmListener(NoteDeleteClickListener owner, View view) {
        this.owner = owner;
        this.view = view;
    }
    @Override
    public void onClick(DialogInterface dialog, int id) {
        Log.v("Removi", String.valueOf(view.getTag()));
        owner.adapter.prefsEditor.remove(String.valueOf(view.getTag()));
        owner.adapter.prefsEditor.commit();
        owner.adapter.backupManager.dataChanged();
        // The item leaves the list before notifyItemRemoved, so the adapter's count already
        // matches when RecyclerView asks for it.
        NoteItem removed = owner.adapter.notes.get(owner.holder.getAdapterPosition());
        owner.adapter.notes.remove(owner.holder.getAdapterPosition());
        // A note deleted from a filtered list leaves the notes screen's full list as well, so
        // neither the next search nor closing the search brings it back.
        if (owner.adapter.context instanceof CardNote) ((CardNote) owner.adapter.context).forgetNote(removed);
        int position = owner.holder.getAdapterPosition();
        owner.adapter.notifyItemRemoved(position);
        owner.adapter.notifyItemRangeChanged(position, owner.adapter.getItemCount());

    }
}
