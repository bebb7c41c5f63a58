/*
 * Dialog click listener that dismisses its dialog; the letter dialog uses it for Cancel.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.dicionario

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
