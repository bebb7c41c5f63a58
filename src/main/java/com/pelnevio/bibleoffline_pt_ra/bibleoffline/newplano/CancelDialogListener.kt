/*
 * Click handler that cancels the dialog it belongs to, whatever button fired it.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.content.DialogInterface

internal object CancelDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
