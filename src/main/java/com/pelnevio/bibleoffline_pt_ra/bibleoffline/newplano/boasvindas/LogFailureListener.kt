/*
 * A single shared failure listener that only logs the exception as a warning under the "planno"
 * tag.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

object LogFailureListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Log.w("planno", "Error getting documents.", exception)
    }
}
