/*
 * Immutable record of three strings and a SnipetInfo, with value equality over all four fields.
 */
package app.model

data class ItemInfo (
    val kind: String,
    val etag: String,
    val id: String,
    val snippet: SnipetInfo
)
