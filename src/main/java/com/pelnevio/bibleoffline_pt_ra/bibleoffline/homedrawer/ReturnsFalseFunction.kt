/*
 * Stateless zero-argument function singleton that always returns false.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer

object ReturnsFalseFunction : Function0<Boolean> {
    override fun invoke(): Boolean {
        return false
    }
}
