/*
 * Shared click listener that cancels the dialog it is attached to; MapaActivity reuses the single
 * instance.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.mapa

import android.content.DialogInterface

internal class DialogCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    companion object {
        val instance: DialogCancelListener = DialogCancelListener()
    }
}
