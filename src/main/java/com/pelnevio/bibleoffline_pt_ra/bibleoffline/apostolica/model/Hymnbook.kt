package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.model

/** The RPraise JSON's name for a songbook: the same thing as SongBook. */
typealias Hymnbook = SongBook
