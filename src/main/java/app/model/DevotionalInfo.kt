/*
 * Groups four string lists, for codes, playlist ids, titles and subtitles of devotionals, in one
 * data class.
 */
package app.model

data class DevotionalInfo(
    val devocionais_cod: ArrayList<String>,
    val devocionais_playlistid: ArrayList<String>,
    val devocionais_title: ArrayList<String>,
    val devocionais_subtitle: ArrayList<String>
) {
    /**
     * Replaces the generated toString, so the output is labelled DevocionalModelInfo.
     */
    override fun toString(): String {
        return "DevocionalModelInfo(devocionais_cod=$devocionais_cod, devocionais_playlistid=$devocionais_playlistid, devocionais_title=$devocionais_title, devocionais_subtitle=$devocionais_subtitle)"
    }
}
