/*
 * File-private dialog click listener that cancels whichever dialog received the click.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.content.DialogInterface

private val CancelDialogListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() }
