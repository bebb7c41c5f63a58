/*
 * Mutable holder for a nullable name, Int and category, plus two Boolean flags that both default
 * to false.
 */
package app.model

class ColorOption(var nomeCor: String?, var intCor: Int?, var catCor: String?, var tipoButton: Boolean = false, var selButton: Boolean = false)
