package com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer

import android.util.Log

import com.google.android.play.core.tasks.OnSuccessListener

import kotlin.r.d.m

class SessionIdSuccessListener<ResultT>(private val ref:m) : OnSuccessListener<Int> {

    override fun onSuccess(sessionId:Int) {
        // Runs only on success; a failed task leaves ref.a unchanged.
        ref.a=sessionId
        Log.v("Sessao ID 2"," =="+ref.a)
    }
}
