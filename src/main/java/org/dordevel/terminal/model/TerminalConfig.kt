/*
 * Immutable terminal settings: 10,000 scrollback lines, with bell and copy-on-select off by
 * default.
 */
package org.dordevel.terminal.model

data class TerminalConfig(
    val scrollbackLines: Long = 10_000,
    val audibleBell: Boolean = false,
    val copyOnSelect: Boolean = false,
)
