package app.fenvitec.core.settings

/** The typeface of the reader's body text. */
enum class ReaderFont { TAJAWAL }
