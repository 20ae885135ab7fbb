package app.fenvitec.core.settings

/** The shade of the accent palette. */
enum class AccentShade { CORAL }
