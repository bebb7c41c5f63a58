/*
 * Wraps one list of strings, and toString labels it LivroModelInfo.
 */
package app.model

data class VideoInfo2(
    val video: ArrayList<String>
) {
    override fun toString(): String {
        return "LivroModelInfo(video=$video)"
    }
}
