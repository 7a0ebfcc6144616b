/*
 * Immutable appearance settings: theme name, app and terminal fonts, font size, line spacing,
 * opacity and cursor style, with the defaults ConfigRepository falls back to.
 */
package org.dordevel.terminal.model

data class AppearanceConfig(
    val theme: String = "kitty-dark",
    val appFontFamily: String = "Poppins",
    val fontFamily: String = "Monospace",
    val fontWeight: String = "normal",
    val fontSize: Float = 12f,
    val lineSpacing: Float = 1f,
    val opacity: Float = 1f,
    val cursorShape: String = "block",
    val cursorBlink: String = "system",
)
