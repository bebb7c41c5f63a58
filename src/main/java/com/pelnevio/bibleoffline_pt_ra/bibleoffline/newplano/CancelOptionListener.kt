/*
 * Click listener that cancels its dialog and ignores which button was tapped.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.content.DialogInterface

internal object CancelOptionListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
