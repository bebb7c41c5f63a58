package app.model

/** The Lumo video feed (titulo, video, img) read by ProfetizandoMainActivity is LumoModelInfo. */
typealias VideoList = LumoModelInfo
