/*
 * Describes one playlist entry, nesting its ThumbnailInfo and ResourceIdInfo; every field is
 * required and non-null.
 */
package app.model

data class SnipetInfo(
    val publishedAt: String,
    val channelId: String,
    val title: String,
    val description: String,
    val thumbnails: ThumbnailInfo,
    val channelTitle: String,
    val playlistId: String,
    val position: Int,
    val resourceId: ResourceIdInfo
)
