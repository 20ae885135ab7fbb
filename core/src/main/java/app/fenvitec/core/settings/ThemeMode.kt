package app.fenvitec.core.settings

/** Light or dark theme; [SYSTEM] follows the system's setting. */
enum class ThemeMode { SYSTEM }
