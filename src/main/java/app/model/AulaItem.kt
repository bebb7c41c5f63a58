package app.model

/**
 * One card of a lesson list: SAL lessons (tituloLabel, videoID = lesson key, capaImageURL = cover,
 * playImage = access/certificate switch, viewAtivo = the student may open it) and Profetizando videos.
 */
class AulaItem(
    var listLabel: String?,
    var commentLabel: String?,
    var tituloLabel: String?,
    var videoID: String?,
    var capaImageURL: String?,
    var playImage: Boolean,
    var viewAtivo: Boolean = true
)
