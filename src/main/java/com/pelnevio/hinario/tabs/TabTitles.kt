/*
 * String resources for the two tab titles, indexed by TabsPagerAdapter page position.
 */
package com.pelnevio.hinario.tabs

import com.pelnevio.bibleoffline_pt_kja.R

val titleIds = arrayOf(R.string.hinos_numeros, R.string.hinos_titulos)
