/*
 * Holds one record mapped to and from Firebase Realtime Database: nullable text and flag fields,
 * string-keyed map groups, and an Int cor that defaults to 0.
 */
package app.model

/**
 * Every parameter has a default, so Kotlin also emits the no-argument constructor the database
 * mapper needs; stored children without a matching property are skipped.
 */
@com.google.firebase.database.IgnoreExtraProperties
data class GepModel(
    var ativo: Boolean? = null,
    var certificado : Boolean? = null,
    var comentario : String? = null,
    var perguntaAluno : String? = null,
    val instrucao : String? = null,
    val conclusao : String? = null,
    var imagem : String? = null,
    val objetivo : String? = null ,
    val aurgumentos:Map<String, Any>? = null,
    val argumentos:Map<String, Any>? = null,
    val pergunta : Map<String, String>? = null,
    val resposta : Map<String, String>? = null,
    val verisculos:Map<String, Any>? = null,
    var script : String? = null,
    var tipo : String? = null,
    var cap : String? = null ,
    var livro : String? = null,
    var ver : String? = null,
    var alunokey : String? = null,
    var respostakey : String? = null,
    var aulakey : String? = null  ,
    var cor : Int = 0
)
