package app.fenvitec.core.settings

/** Where the toolbar sits on the screen. */
enum class ToolbarPosition { BOTTOM }
