package app.fenvitec.core.settings

/** The language of the app's own text. */
enum class AppLanguage { ARABIC }
