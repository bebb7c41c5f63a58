/*
 * Shared listener for Play Core integer tasks that ignores completion entirely, whether the task
 * succeeded or failed.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.moremenu

import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task

internal object NoOpCompleteListener : OnCompleteListener<Int> {
    override fun onComplete(it: Task<Int>) {
        // dummy
    }
}
