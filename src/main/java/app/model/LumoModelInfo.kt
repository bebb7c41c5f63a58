/*
 * Wraps one java.util.ArrayList of LumoInfo; val fixes the reference, but the list's contents can
 * still change.
 */
package app.model

import java.util.ArrayList

data class LumoModelInfo (
    val array: ArrayList<LumoInfo>
)
