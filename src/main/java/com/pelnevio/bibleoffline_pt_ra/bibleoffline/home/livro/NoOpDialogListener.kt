/*
 * Does nothing on click, so a dialog button using it only lets AlertDialog dismiss.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.livro

import android.content.DialogInterface

internal object NoOpDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Nada
    }
}
