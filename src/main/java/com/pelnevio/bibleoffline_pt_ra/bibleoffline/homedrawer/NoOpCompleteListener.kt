/*
 * Ignores completion of a Play Core integer task, whether it succeeded or failed.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer

import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task

object NoOpCompleteListener : OnCompleteListener<Int> {
    override fun onComplete(task: Task<Int>) {
    }
}
