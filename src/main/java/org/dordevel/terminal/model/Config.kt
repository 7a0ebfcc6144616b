/*
 * The whole app configuration, one immutable section per settings group plus the saved commands.
 * validate returns a copy whose values are ones the UI and renderer can use.
 */
package org.dordevel.terminal.model

data class Config(
    val general: GeneralConfig = GeneralConfig(),
    val appearance: AppearanceConfig = AppearanceConfig(),
    val terminal: TerminalConfig = TerminalConfig(),
    val savedCommands: List<SavedCommand> = emptyList(),
    val shortcuts: ShortcutsConfig = ShortcutsConfig(),
) {
    /**
     * Font size is clamped to the 8..36 range the preferences step through, and opacity to 0..1;
     * an unknown theme, cursor shape or blink mode, or a non-positive line spacing, gets its
     * default, and a negative scrollback becomes 0.
     */
    fun validate(): Config {
        val defaults = AppearanceConfig()
        val ap = appearance
        return copy(
            appearance = ap.copy(
                theme = if (BuiltinThemes.entries.any { it.name == ap.theme }) ap.theme else defaults.theme,
                fontSize = ap.fontSize.coerceIn(8f, 36f),
                lineSpacing = if (ap.lineSpacing > 0f) ap.lineSpacing else defaults.lineSpacing,
                opacity = ap.opacity.coerceIn(0f, 1f),
                cursorShape = if (ap.cursorShape in listOf("block", "ibeam", "underline")) ap.cursorShape else defaults.cursorShape,
                cursorBlink = if (ap.cursorBlink in listOf("system", "on", "off")) ap.cursorBlink else defaults.cursorBlink,
            ),
            terminal = terminal.copy(scrollbackLines = terminal.scrollbackLines.coerceAtLeast(0)),
        )
    }
}
