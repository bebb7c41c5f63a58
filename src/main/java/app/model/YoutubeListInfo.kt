/*
 * Holds a list response: kind, etag, page info, items, an ImageTextItem and an untyped error
 * detail, and prints them under the label YTListModelInfo.
 */
package app.model

data class YoutubeListInfo(
    val kind: String,
    val etag: String,
    val pageInfo: PageInfo,
    val items: ArrayList<ItemInfo>,
    val data: ImageTextItem,
    val errorDetail: Any
) {
    override fun toString(): String {
        return "YTListModelInfo(kind=$kind, etag=$etag, pageInfo=$pageInfo, items=$items, data=$data, errorDetail=$errorDetail)"
    }
}
