/*
 * Picasso callback bound to one ImageView; successful loads need no extra work.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer

import android.widget.ImageView

import com.pelnevio.bibleoffline_pt_kja.R
import com.squareup.picasso.Callback

class PicassoFallbackCallback(private val view: ImageView) : Callback{
        override fun onSuccess() {
        }
        /**
         * On a failed load, shows the launcher icon instead.
         */
        override fun onError(ee: Exception) {
            view.setImageResource(R.mipmap.ic_launcher)
        }
    }
