package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home

import androidx.navigation.ui.AppBarConfiguration

/**
 * Each onNavigateUp() call runs block again; no result is cached.
 */
class LambdaCondition(private val block: () -> Boolean) : AppBarConfiguration.OnNavigateUpListener  {
    override fun onNavigateUp(): Boolean {
        return block()
    }
}
