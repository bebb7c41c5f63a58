package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.content.DialogInterface

/**
 * Cancel handler with an empty body; cancelling runs no extra action.
 */
private val NoOpCancelListener = DialogInterface.OnCancelListener { _ -> }
