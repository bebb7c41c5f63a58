/*
 * Pairs a resource kind with the video id it points to.
 */
package app.model

data class ResourceIdInfo(
    val kind: String,
    val videoId: String
)
