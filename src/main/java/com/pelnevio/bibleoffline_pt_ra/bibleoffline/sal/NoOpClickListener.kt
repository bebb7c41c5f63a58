package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.content.DialogInterface

/**
 * Click handler with an empty body; dialog and button index are ignored.
 */
private val NoOpClickListener = DialogInterface.OnClickListener { _, _ -> }
