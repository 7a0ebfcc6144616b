/*
 * Immutable general settings; shell and working directory default to null when unset.
 */
package org.dordevel.terminal.model

data class GeneralConfig(
    val shell: String? = null,
    val workingDirectory: String? = null,
    val confirmOnClose: Boolean = true,
    val restoreWindowState: Boolean = true,
)
