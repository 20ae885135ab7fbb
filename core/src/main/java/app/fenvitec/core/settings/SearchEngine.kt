package app.fenvitec.core.settings

/** The engine that the address bar searches with. */
enum class SearchEngine { DUCKDUCKGO }
