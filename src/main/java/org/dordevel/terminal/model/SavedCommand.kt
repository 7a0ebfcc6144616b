/*
 * Named command record; each construction without an id draws a fresh random UUID string.
 */
package org.dordevel.terminal.model

import java.util.UUID

data class SavedCommand(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val command: String,
)
