/*
 * Turns a terminal tab's pane model into Compose layout, with each pane hosted as a classic
 * Android TerminalCanvasView through AndroidView. PaneContainer reads the tab's secondary pane,
 * split orientation and active pane id to pick one of three layouts, and hands each pane to
 * SinglePaneView. SinglePaneView builds the canvas view once, binding buffer, PTY session, theme,
 * config and callbacks, and stores the view back on the pane. After that, recomposition only
 * pushes theme and config again. User input flows back out through the two callbacks, each tagged
 * with the pane it came from.
 */
package org.dordevel.terminal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.dordevel.terminal.model.Config
import org.dordevel.terminal.model.SplitOrientation
import org.dordevel.terminal.model.TerminalPane
import org.dordevel.terminal.model.TerminalTab
import org.dordevel.terminal.model.Theme
import org.dordevel.terminal.renderer.TerminalCanvasView

/**
 * PaneContainer renders a terminal tab's panes in a Split layout.
 *
 * - no secondary pane or NONE: displays only the primary pane (full size)
 * - HORIZONTAL: stacks primary (top) and secondary (bottom) with a 1dp divider between
 * - VERTICAL: places primary (left) and secondary (right) side by side
 *
 * Only 2 panes are supported per tab (primary + 1 secondary split).
 */
@Composable
fun PaneContainer(
    tab: TerminalTab,
    theme: Theme,
    config: Config,
    onPaneActivated: (TerminalPane) -> Unit,
    onContextMenuRequested: (TerminalPane, Float, Float) -> Unit,
    modifier: Modifier = Modifier
) {
    // Reading the property once into a local val lets the null check below smart-cast it, so
    // secondary is non-null inside the else branch.
    val secondary = tab.secondaryPane

    // When a secondary pane exists but orientation is NONE, the secondary pane is not shown at
    // all. The lone pane is marked active unconditionally, without consulting activePaneId.
    if (secondary == null || tab.splitOrientation == SplitOrientation.NONE) {
        // Single pane — full size
        SinglePaneView(
            pane = tab.primaryPane,
            isActive = true,
            theme = theme,
            config = config,
            onPaneActivated = onPaneActivated,
            onContextMenuRequested = onContextMenuRequested,
            modifier = modifier.fillMaxSize()
        )
    } else {
        // NONE cannot reach this when because the branch above filters it out, so the else arm
        // only catches any further orientation values and draws nothing for them.
        when (tab.splitOrientation) {
            // Both panes take weight(1f) around a fixed 1dp divider, so they split the remaining
            // height evenly; an 801dp column gives 400dp, 1dp, 400dp.
            SplitOrientation.HORIZONTAL -> {
                // Top / Bottom split
                Column(
                    modifier = modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Active state is an id comparison, so if activePaneId matches neither pane,
                    // neither gets the highlight.
                    SinglePaneView(
                        pane = tab.primaryPane,
                        isActive = tab.activePaneId == tab.primaryPane.id,
                        theme = theme,
                        config = config,
                        onPaneActivated = onPaneActivated,
                        onContextMenuRequested = onContextMenuRequested,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    )
                    // 1dp divider in the theme's border color
                    Spacer(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(theme.borderColor)
                    )
                    // The same pane-keyed callbacks go to both panes; the caller tells them apart
                    // by the TerminalPane argument, not by position.
                    SinglePaneView(
                        pane = secondary,
                        isActive = tab.activePaneId == secondary.id,
                        theme = theme,
                        config = config,
                        onPaneActivated = onPaneActivated,
                        onContextMenuRequested = onContextMenuRequested,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    )
                }
            }
            // The same rule as the horizontal split applies along the width: in a 601dp row, each
            // pane gets 300dp beside the 1dp divider.
            SplitOrientation.VERTICAL -> {
                // Left / Right split
                Row(
                    modifier = modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    SinglePaneView(
                        pane = tab.primaryPane,
                        isActive = tab.activePaneId == tab.primaryPane.id,
                        theme = theme,
                        config = config,
                        onPaneActivated = onPaneActivated,
                        onContextMenuRequested = onContextMenuRequested,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                    )
                    // 1dp divider
                    Spacer(
                        modifier = Modifier
                            .fillMaxHeight()
                            .width(1.dp)
                            .background(theme.borderColor)
                    )
                    SinglePaneView(
                        pane = secondary,
                        isActive = tab.activePaneId == secondary.id,
                        theme = theme,
                        config = config,
                        onPaneActivated = onPaneActivated,
                        onContextMenuRequested = onContextMenuRequested,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                    )
                }
            }
            else -> {
                // Nothing to render
            }
        }
    }
}

/**
 * Renders a single terminal pane via AndroidView wrapping TerminalCanvasView.
 * Binds the pane's buffer and ptySession once; re-applies theme and config on update.
 */
@Composable
private fun SinglePaneView(
    pane: TerminalPane,
    isActive: Boolean,
    theme: Theme,
    config: Config,
    onPaneActivated: (TerminalPane) -> Unit,
    onContextMenuRequested: (TerminalPane, Float, Float) -> Unit,
    modifier: Modifier = Modifier
) {
    // Border highlight for active pane
    val borderColor = if (isActive) {
        // The highlight colour is fixed here rather than taken from the Theme, and it is drawn at
        // half opacity.
        Color(0xFF14B8A6).copy(alpha = 0.5f) // subtle teal highlight on active pane
    } else {
        // Inactive panes keep the same border modifier, drawn in a transparent colour, so only the
        // colour differs between the two states.
        Color.Transparent
    }

    Box(
        modifier = modifier.border(1.dp, borderColor),
        contentAlignment = Alignment.TopStart
    ) {
        // The factory runs only when the view is first created for this slot. Later recompositions
        // go through update alone, so the buffer, PTY session and callbacks stay as they were at
        // creation.
        // Keyed by pane, so a slot that starts showing another pane (a tab switch, or the
        // remaining pane after a close) gets a view bound to that pane.
        key(pane.id) { AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                TerminalCanvasView(ctx).apply {
                    // Bind the pane's buffer and PTY
                    this.setBuffer(pane.buffer)
                    // Keyboard input and output for this view go through the pane's own PTY
                    // session, which keeps split panes independent.
                    this.setPtySession(pane.ptySession)
                    // The theme and config are set here as well as in update, so the view draws
                    // correctly on its first frame.
                    this.setTheme(theme)
                    this.setConfig(config)
                    // The callback closes over the pane captured at creation and reports that pane
                    // back to PaneContainer's caller.
                    this.setOnPaneActivated { onPaneActivated(pane) }
                    // The x and y coordinates from the view are passed through unchanged, together
                    // with the pane they belong to.
                    this.setOnContextMenuRequested { x, y -> onContextMenuRequested(pane, x, y) }
                    // This stores a back-reference so that code holding the pane model can reach
                    // its live canvas view.
                    pane.canvasView = this
                }
            },
            update = { view ->
                // Re-apply theme and config on recomposition
                view.setTheme(theme)
                view.setConfig(config)
                view.invalidate()
            }
        ) }
    }
}
