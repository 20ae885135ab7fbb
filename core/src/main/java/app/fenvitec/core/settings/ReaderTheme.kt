package app.fenvitec.core.settings

/** The reader's background and colors; [AUTO] follows the app's theme. */
enum class ReaderTheme { AUTO }
