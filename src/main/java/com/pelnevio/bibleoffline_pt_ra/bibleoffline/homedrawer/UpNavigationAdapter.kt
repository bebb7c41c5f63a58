package com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer

import androidx.navigation.ui.AppBarConfiguration

// Wraps a Kotlin function as the navigation library's listener interface.
class UpNavigationAdapter(private val callback:Function0<Boolean>): AppBarConfiguration.OnNavigateUpListener{

    /**
     * Returns exactly the wrapped function's result, with no default or caching.
     */
    override fun onNavigateUp(): Boolean {
        return callback.invoke()
    }

}
