/*
 * Focus zones the plugins key handler moves between on D-pad input.
 */
package app.chanl.tv.ui

internal enum class PluginsZone { TABS, LIST, ACTIONS }
