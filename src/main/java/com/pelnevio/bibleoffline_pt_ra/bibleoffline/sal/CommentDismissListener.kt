/*
 * Does nothing on click; NoteAdapter passes it as the OK action of comentario dialogs, which then
 * simply close.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.content.DialogInterface

internal object CommentDismissListener : DialogInterface.OnClickListener {
    override fun onClick(
        dialogInterface: DialogInterface,
        i: Int
    ) {
    }
}
