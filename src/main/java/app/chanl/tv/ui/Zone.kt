/*
 * Names seven fixed zones as plain constants with no fields.
 */
package app.chanl.tv.ui

internal enum class Zone { LIST, USE, MAIN, ACCENT, NOW, POLE, LOOKS }
