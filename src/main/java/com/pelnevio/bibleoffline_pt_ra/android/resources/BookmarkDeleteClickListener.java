/*
 * Asks the user to confirm deleting a bookmark when its erase icon is tapped. On Yes it hands the
 * tapped view and the stored row position to ConfirmDeleteListener.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.pelnevio.bibleoffline_pt_kja.R;

class BookmarkDeleteClickListener implements  View.OnClickListener {
    final BookmarkItemAdapter adapter;
    final int position;
    BookmarkDeleteClickListener(BookmarkItemAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }
    @Override
    public void onClick(final View v2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
        builder.setMessage(adapter.context.getString(R.string.ebookmark));
        builder.setTitle(adapter.context.getString(R.string.bookmark));

        // Cancelable, so Back or a tap outside closes the dialog with no change, the same as No.
        builder.setCancelable(true);
        // v2 is the erase icon, whose tag holds the bookmark's prefs key.
        builder.setPositiveButton(adapter.context.getString(R.string.yes), new ConfirmDeleteListener(this, v2));
        builder.setNegativeButton(adapter.context.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();

    }
}
