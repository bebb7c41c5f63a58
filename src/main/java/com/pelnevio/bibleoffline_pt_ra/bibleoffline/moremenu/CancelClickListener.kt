/*
 * Shared dialog-button listener that cancels the dialog when any button is clicked.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.moremenu

import android.content.DialogInterface

internal object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
