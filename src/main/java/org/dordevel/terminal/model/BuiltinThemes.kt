/*
 * The built-in colour themes, dark and light, each with a full 16-colour palette. get looks one up
 * by name and falls back to kitty-dark.
 */
package org.dordevel.terminal.model

/**
 * Holds the fixed list of built-in themes as a singleton, so every caller sees the same Theme
 * instances. Config.validate accepts a theme name only if it appears in entries, and
 * TerminalCanvasView starts from get("kitty-dark") until setTheme is called.
 */
object BuiltinThemes {
    /**
     * Order matters because get falls back to the first entry. Names must stay unique, since a
     * lookup stops at the first match. Each palette lists 16 colours in index order 0..15.
     */
    val entries: List<Theme> = listOf(
        Theme(
            name = "kitty-dark", displayName = "Kitty Dark", dark = true,
            background = "#000000", foreground = "#dddddd",
            palette = listOf(
                "#000000", "#cc0403", "#19cb00", "#cecb00", "#0d73cc", "#cb1ed1", "#0dcdcd", "#dddddd",
                "#767676", "#f2201f", "#23fd00", "#fffd00", "#1a8fff", "#fd28ff", "#14ffff", "#ffffff",
            )
        ),
        Theme(
            name = "dracula", displayName = "Dracula", dark = true,
            background = "#282a36", foreground = "#f8f8f2", selectionBackground = "#44475a",
            palette = listOf(
                "#21222c", "#ff5555", "#50fa7b", "#f1fa8c", "#bd93f9", "#ff79c6", "#8be9fd", "#f8f8f2",
                "#6272a4", "#ff6e6e", "#69ff94", "#ffffa5", "#d6acff", "#ff92df", "#a4ffff", "#ffffff",
            )
        ),
        Theme(
            name = "solarized-dark", displayName = "Solarized Dark", dark = true,
            background = "#002b36", foreground = "#839496", selectionBackground = "#073642",
            palette = listOf(
                "#073642", "#dc322f", "#859900", "#b58900", "#268bd2", "#d33682", "#2aa198", "#eee8d5",
                "#002b36", "#cb4b16", "#586e75", "#657b83", "#839496", "#6c71c4", "#93a1a1", "#fdf6e3",
            )
        ),
        Theme(
            name = "solarized-light", displayName = "Solarized Light", dark = false,
            background = "#fdf6e3", foreground = "#657b83", selectionBackground = "#eee8d5",
            palette = listOf(
                "#073642", "#dc322f", "#859900", "#b58900", "#268bd2", "#d33682", "#2aa198", "#eee8d5",
                "#002b36", "#cb4b16", "#586e75", "#657b83", "#839496", "#6c71c4", "#93a1a1", "#fdf6e3",
            )
        ),
        Theme(
            name = "gruvbox-dark", displayName = "Gruvbox Dark", dark = true,
            background = "#282828", foreground = "#ebdbb2", selectionBackground = "#504945",
            palette = listOf(
                "#282828", "#cc241d", "#98971a", "#d79921", "#458588", "#b16286", "#689d6a", "#a89984",
                "#928374", "#fb4934", "#b8bb26", "#fabd2f", "#83a598", "#d3869b", "#8ec07c", "#ebdbb2",
            )
        ),
        Theme(
            name = "github-light", displayName = "GitHub Light", dark = false,
            background = "#ffffff", foreground = "#24292f", selectionBackground = "#b6d7ff",
            palette = listOf(
                "#24292f", "#cf222e", "#116329", "#4d2d00", "#0969da", "#8250df", "#1b7c83", "#6e7781",
                "#57606a", "#a40e26", "#1a7f37", "#633c01", "#218bff", "#a475f9", "#3192aa", "#8c959f",
            )
        ),
    )

    /**
     * Linear search by exact, case-sensitive name; an unknown or empty name yields the first
     * entry. For example, get("dracula") returns the second theme, while get("Dracula") falls back
     * to kitty-dark because display names are never matched.
     */
    fun get(name: String): Theme = entries.find { it.name == name } ?: entries.first()
}
