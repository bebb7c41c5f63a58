/*
 * Runs when the user confirms a bookmark delete: it removes the preferences entry named by the
 * erase icon's tag, then drops the row from the adapter.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {

    final BookmarkDeleteClickListener listener;
    final View v2;


    ConfirmDeleteListener(BookmarkDeleteClickListener listener, View v2) {
        this.listener = listener;
        this.v2 = v2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.v("Removi",String.valueOf(v2.getTag()));
        // The key is removed and committed before removeItem, so the stored bookmark is gone even
        // if removeItem falls back to a full refresh.
        listener.adapter.prefsEditor.remove(String.valueOf(v2.getTag()));
        listener.adapter.prefsEditor.commit();
        listener.adapter.backupManager.dataChanged();
        listener.adapter.removeItem(listener.position);

    }
}
