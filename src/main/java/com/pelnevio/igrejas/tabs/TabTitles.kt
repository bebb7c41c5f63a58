/*
 * String resource ids for the tab titles, indexed by pager position.
 */
package com.pelnevio.igrejas.tabs

import com.pelnevio.bibleoffline_pt_kja.igrejas.R

object TabTitles {

  val tabTitles = arrayOf(R.string.tab_text_1, R.string.tab_text_2)
}
