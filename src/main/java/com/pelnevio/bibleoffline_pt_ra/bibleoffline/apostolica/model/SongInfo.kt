package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.model

/**
 * Data model
 */
data class SongInfo(val letra: String, val titulo: String) {
    /**
     * Returns both the lyrics text and the title in one readable string.
     */
    override fun toString(): String {
        return "MusicaInfo(letra=$letra, titulo=$titulo)"
    }
}
