/*
 * All four fields are nullable vars, and as a plain class it compares by reference.
 */
package app.model

class VerseRef(var julian:Int?, var livro:String?, var cap:Int?, var ver:String?)
