/*
 * Wraps one map of plan details with String keys, empty by default.
 */
package app.model

data class PlanDaysInfo(
    val infoplano: HashMap<String, Any> = HashMap()
) {
    override fun toString(): String {
        return "PlanoDiasInfo(infoplano=$infoplano)"
    }
}
