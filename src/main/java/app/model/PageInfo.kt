/*
 * Two Int counts, totalResults and resultsPerPage, compared by value as a data class.
 */
package app.model

data class PageInfo (
    val totalResults: Int,
    val resultsPerPage: Int
)
