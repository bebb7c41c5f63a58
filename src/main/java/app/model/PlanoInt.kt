/*
 * Holds a row count plus sixteen fixed string-keyed maps of untyped values; every property has a
 * default, so a no-argument instance has count zero and sixteen empty maps.
 */
package app.model

import java.util.HashMap

/**
 * Nothing here ties nlinhas to how many of the maps hold entries. The maps are mutable, so copy()
 * gives the new object the same map instances, and equality compares map contents.
 */
data class PlanoInt(
    val nlinhas             : Int  = 0,
    val linha00            : HashMap<String, Any> = hashMapOf(),
    val linha01            : HashMap<String, Any> = hashMapOf(),
    val linha02            : HashMap<String, Any> = hashMapOf(),
    val linha03            : HashMap<String, Any> = hashMapOf(),
    val linha04            : HashMap<String, Any> = hashMapOf(),
    val linha05            : HashMap<String, Any> = hashMapOf(),
    val linha06            : HashMap<String, Any> = hashMapOf(),
    val linha07            : HashMap<String, Any> = hashMapOf(),
    val linha08            : HashMap<String, Any> = hashMapOf(),
    val linha09            : HashMap<String, Any> = hashMapOf(),
    val linha10            : HashMap<String, Any> = hashMapOf(),
    val linha11            : HashMap<String, Any> = hashMapOf(),
    val linha12            : HashMap<String, Any> = hashMapOf(),
    val linha13            : HashMap<String, Any> = hashMapOf(),
    val linha14            : HashMap<String, Any> = hashMapOf(),
    val linha15            : HashMap<String, Any> = hashMapOf()
)
