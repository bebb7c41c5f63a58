package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home

import androidx.navigation.y.d_2

/**
 * Each a() call runs block again; no result is cached.
 */
class LambdaCondition(private val block: () -> Boolean) : d_2.c_2  {
    override fun a(): Boolean {
        return block()
    }
}
