/*
 * Holds a terminal color theme as hex strings and converts them to Compose colors each time a
 * property is read, because every getter calls parseColor again instead of caching. Missing cursor
 * and selection colors fall back to the foreground, the background or a fixed grey chosen by the
 * dark flag. Sidebar and chrome colors are derived from the background or from the dark flag
 * alone.
 */
package org.dordevel.terminal.model

import androidx.compose.ui.graphics.Color

/**
 * Palette entries keep their order when paletteColors maps them, and no palette length is enforced
 * here.
 */
data class Theme(
    val name: String,
    val displayName: String,
    val dark: Boolean,
    val background: String,       // hex like "#1a1a2e"
    val foreground: String,       // hex
    val cursor: String? = null,
    val cursorForeground: String? = null,
    val selectionBackground: String? = null,
    val selectionForeground: String? = null,
    val palette: List<String>     // colors as hex
) {
    /**
     * Parse hex color string to Color.
     * Supports 6-digit (#RRGGBB) and 8-digit (#RRGGBBAA) formats.
     */
    fun parseColor(hex: String): Color {
        // Trimming and dropping one leading "#" lets "#1a1a2e" and " 1a1a2e " parse the same way;
        // any other length gives Color.Unspecified, while a valid length with non-hex digits makes
        // toInt throw.
        val clean = hex.trim().removePrefix("#")
        return when (clean.length) {
            6 -> Color(
                red   = clean.substring(0, 2).toInt(16),
                green = clean.substring(2, 4).toInt(16),
                blue  = clean.substring(4, 6).toInt(16)
            )
            // Alpha comes last, so "#1a1a2e80" gives that color at alpha 0x80, which is 128 of
            // 255.
            8 -> Color(
                red   = clean.substring(0, 2).toInt(16),
                green = clean.substring(2, 4).toInt(16),
                blue  = clean.substring(4, 6).toInt(16),
                alpha = clean.substring(6, 8).toInt(16)
            )
            else -> Color.Unspecified
        }
    }

    /** Background as Compose Color */
    val backgroundColor: Color get() = parseColor(background)

    /** Foreground as Compose Color */
    val foregroundColor: Color get() = parseColor(foreground)

    /** Cursor as Compose Color, falls back to foreground */
    val cursorColor: Color get() = cursor?.let { parseColor(it) } ?: foregroundColor

    /** Cursor text color, falls back to background */
    val cursorForegroundColor: Color get() = cursorForeground?.let { parseColor(it) } ?: backgroundColor

    /** Selection background, falls back to an opaque grey */
    val selectionBackgroundColor: Color get() = selectionBackground?.let { parseColor(it) }
        ?: Color(if (dark) 0xFF45475A else 0xFFCCCCCC)

    /** Selection foreground, falls back to foreground */
    val selectionForegroundColor: Color get() = selectionForeground?.let { parseColor(it) } ?: foregroundColor

    /** Palette as Compose Colors */
    val paletteColors: List<Color> get() = palette.map { parseColor(it) }

    // Derived UI colors

    /** Sidebar background — slightly darker than terminal background */
    val sidebarBackground: Color get() {
        val bg = backgroundColor
        // Each channel is scaled by this factor, so on a dark theme a channel of 0.5 becomes 0.44,
        // while alpha is kept as it is.
        val factor = if (dark) 0.88f else 0.94f
        return Color(
            red   = (bg.red   * factor).coerceIn(0f, 1f),
            green = (bg.green * factor).coerceIn(0f, 1f),
            blue  = (bg.blue  * factor).coerceIn(0f, 1f),
            alpha = bg.alpha
        )
    }

    /** Border color — semi-transparent white on dark, semi-transparent black on light */
    val borderColor: Color get() = if (dark) {
        Color(0x14FFFFFF)  // rgba(255,255,255,0.08)
    } else {
        Color(0x1F000000)  // rgba(0,0,0,0.12)
    }

    /** Hover background */
    val hoverColor: Color get() = if (dark) {
        Color(0x14FFFFFF)
    } else {
        // Light hover uses the same 0x14 alpha as dark hover, but black instead of white.
        Color(0x14000000)
    }

    /** Active/pressed background */
    val activeColor: Color get() = if (dark) {
        Color(0x1FFFFFFF)  // rgba(255,255,255,0.12)
    } else {
        Color(0x1F000000)  // rgba(0,0,0,0.12)
    }

    /** Card/item background — subtle highlight */
    val cardBackground: Color get() = if (dark) {
        // Dark cards use alpha 0x1A, which sits between hover at 0x14 and active at 0x1F; light
        // cards use 0x0A, which is below light hover.
        Color(0x1AFFFFFF)  // rgba(255,255,255,0.10)
    } else {
        Color(0x0A000000)  // rgba(0,0,0,0.04)
    }
}
