/*
 * Writes a successful Play Core integer result into the caller's shared reference, then logs the
 * stored value.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.moremenu

import android.util.Log
import com.google.android.play.core.tasks.OnSuccessListener
import kotlin.jvm.internal.Ref

internal class SessionIdSuccessListener(private val ref : Ref.ObjectRef<Int>) : OnSuccessListener<Int> {
    override fun onSuccess(it : Int) {
        ref.element = it
        Log.v("Sessao ID 2"," ==" + ref.element)
    }
}
