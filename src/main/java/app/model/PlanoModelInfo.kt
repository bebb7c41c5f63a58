/*
 * Groups seven string lists and one Int list into one value; no property has a default, so callers
 * supply all eight.
 */
package app.model

import java.util.ArrayList

/**
 * Equality and hashCode compare list contents, and the lists stay mutable after construction.
 */
data class PlanoModelInfo(
    val string_cod          : ArrayList<String>,
    val string_cat          : ArrayList<String>,
    val cat_list            : ArrayList<String>,
    val cat_cod             : ArrayList<String>,

    val date_cod            : ArrayList<Int>,

    val destaque            : ArrayList<String>,

    val string_titulo             : ArrayList<String>,
    val string_descricao             : ArrayList<String>

)
