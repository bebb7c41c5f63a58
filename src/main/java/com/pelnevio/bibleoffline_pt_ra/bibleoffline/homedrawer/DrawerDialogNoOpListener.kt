/*
 * Stateless click listener that does nothing; its nullable dialog argument is never read.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer

import android.content.DialogInterface

object DrawerDialogNoOpListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
