package com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer

import android.util.Log

import com.google.android.play.core.tasks.OnSuccessListener

import kotlin.jvm.internal.Ref

class SessionIdSuccessListener<ResultT>(private val ref:Ref.IntRef) : OnSuccessListener<Int> {

    override fun onSuccess(sessionId:Int) {
        // Runs only on success; a failed task leaves ref.element unchanged.
        ref.element=sessionId
        Log.v("Sessao ID 2"," =="+ref.element)
    }
}
