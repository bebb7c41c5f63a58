/*
 * Singleton dialog click listener that cancels the clicked dialog, whichever button was pressed.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer

import android.content.DialogInterface

object CancelDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        dialog.cancel()
    }
}
