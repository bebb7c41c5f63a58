package app.model

/**
 * The verses of the day from Remote Config `verseday`: four parallel lists, one entry a day
 * (date "yyyy-MM-dd", book code, chapter, verse).
 */
class VerseDayConfig(
    var verseday_date: ArrayList<String>?,
    var verseday_livro: ArrayList<String>?,
    var verseday_cap: ArrayList<Int>?,
    var verseday_ver: ArrayList<String>?
)
