/*
 * Cancel listener whose onCancel does nothing when a dialog is cancelled.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.content.DialogInterface

internal object CancelNoOpListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) = Unit
}
