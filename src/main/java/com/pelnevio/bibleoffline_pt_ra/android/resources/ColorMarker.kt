package com.pelnevio.bibleoffline_pt_ra.android.resources

/** A verse marker: its label, its colour and its code (the custom colour's hex, "" for the presets). */
class ColorMarker(val name: String?, val color: Int, val code: String)
