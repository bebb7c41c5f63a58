package com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer

import androidx.navigation.y.d_2

// Wraps a Kotlin function as the navigation library's listener interface.
class UpNavigationAdapter(private val callback:Function0<Boolean>): d_2.c_2{

    /**
     * Returns exactly the wrapped function's result, with no default or caching.
     */
    override fun a(): Boolean {
        return callback.invoke()
    }

}
