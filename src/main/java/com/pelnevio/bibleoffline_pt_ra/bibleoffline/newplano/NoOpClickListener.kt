/*
 * Dialog click listener that takes no action, whatever button is clicked.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.content.DialogInterface

internal object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = Unit
}
