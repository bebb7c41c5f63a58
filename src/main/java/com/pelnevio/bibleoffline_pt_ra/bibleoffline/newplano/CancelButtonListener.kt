/*
 * Dialog click listener that cancels its dialog for whichever button was pressed.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.content.DialogInterface

internal object CancelButtonListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
