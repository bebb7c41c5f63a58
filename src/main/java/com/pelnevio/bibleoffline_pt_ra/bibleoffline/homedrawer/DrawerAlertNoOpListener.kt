/*
 * Stateless singleton click listener that ignores both the dialog and the clicked button.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer

import android.content.DialogInterface

object DrawerAlertNoOpListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
