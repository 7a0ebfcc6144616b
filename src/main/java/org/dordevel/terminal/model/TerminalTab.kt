/*
 * Holds one tab's panes: a primary pane that is always present and an optional secondary pane
 * added by split, plus the split orientation and which pane is active. activePane is derived from
 * activePaneId, and the tab title follows whichever pane that resolves to. closePane collapses a
 * split back to the pane that remains, which becomes the primary, and reports when the tab itself
 * should be removed.
 */
package org.dordevel.terminal.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID

/**
 * Represents a tab in the terminal. A tab can contain one or two split panes.
 */
class TerminalTab(
    val id: String = UUID.randomUUID().toString(),
    primaryPane: TerminalPane,
    secondaryPane: TerminalPane? = null,
    splitOrientation: SplitOrientation = SplitOrientation.NONE,
) {
    // The panes and the orientation are observable state, so the layout follows a split or close.
    var primaryPane: TerminalPane by mutableStateOf(primaryPane)
        private set
    var secondaryPane: TerminalPane? by mutableStateOf(secondaryPane)
    var splitOrientation: SplitOrientation by mutableStateOf(splitOrientation)

    // Which pane has focus is itself observable state.
    var activePaneId: String by mutableStateOf(primaryPane.id)

    val activePane: TerminalPane
        get() = if (activePaneId == secondaryPane?.id) secondaryPane!! else primaryPane

    val title: String get() = activePane.title

    fun split(orientation: SplitOrientation, newPane: TerminalPane) {
        // An existing secondary pane is replaced without being closed, and focus moves to the new
        // pane.
        secondaryPane = newPane
        splitOrientation = orientation
        activePaneId = newPane.id
    }

    /** Closes a pane by id. Returns true if the tab should be removed (no panes left). */
    fun closePane(paneId: String): Boolean {
        // With no split, the primary pane is closed whatever paneId is, and true tells the caller
        // to remove the tab.
        if (secondaryPane == null) {
            primaryPane.close()
            return true
        } else if (primaryPane.id == paneId) {
            // The secondary pane that remains becomes the tab's primary pane.
            primaryPane.close()
            val sec = secondaryPane!!
            primaryPane = sec
            secondaryPane = null
            splitOrientation = SplitOrientation.NONE
            activePaneId = sec.id
        } else if (secondaryPane?.id == paneId) {
            secondaryPane?.close()
            secondaryPane = null
            splitOrientation = SplitOrientation.NONE
            activePaneId = primaryPane.id
        }
        // An id matching neither pane changes nothing and also returns false.
        return false
    }

    fun close() {
        // Closes every pane the tab still holds, without changing the split state.
        primaryPane.close()
        secondaryPane?.close()
    }
}
