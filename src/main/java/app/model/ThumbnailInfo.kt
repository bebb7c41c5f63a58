/*
 * Holds five ThumbInfo entries, one for each thumbnail size, and prints them under the label
 * ThumbnailsInfo.
 */
package app.model

data class ThumbnailInfo(
    val default: ThumbInfo,
    val `medium`: ThumbInfo,
    val high: ThumbInfo,
    val standard: ThumbInfo,
    val maxres: ThumbInfo
) {
    override fun toString(): String {
        return "ThumbnailsInfo(default=$default, medium=$medium, high=$high, standard=$standard, maxres=$maxres)"
    }
}
