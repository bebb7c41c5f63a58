/*
 * Holds one thumbnail's url together with its width and height.
 */
package app.model

data class ThumbInfo(
    val url: String,
    val width: Int,
    val height: Int
)
