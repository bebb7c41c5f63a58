/*
 * Three non-null strings; as a data class it compares by value and supports copy().
 */
package app.model

data class LumoInfo (
    val video: String,
    val img: String,
    val titulo: String
)
