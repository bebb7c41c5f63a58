/*
 * Immutable pairing of a titled song book with its song list, printed by toString.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.model

import java.util.ArrayList

data class SongBook(val musicas: ArrayList<SongInfo>, val titulo: String) {
    override fun toString(): String {
        return "MusicaModelInfo(musicas=$musicas, titulo=$titulo)"
    }
}
