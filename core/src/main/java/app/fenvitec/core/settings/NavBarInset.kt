package app.fenvitec.core.settings

/**
 * Whether to leave room for the system navigation bar.
 *
 *  - [AUTO]: trust what the system reports.
 *  - [ON] / [OFF]: force reserved space on or off.
 */
enum class NavBarInset { AUTO, ON, OFF }
