/*
 * Draws the top bar: a sidebar toggle, one chip per tab showing its title (the active one in the
 * teal accent) that switches to the tab on click and has its own close button, then buttons for a
 * new tab, search and preferences. Every action goes straight to the caller's callbacks.
 */
package org.dordevel.terminal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dordevel.terminal.model.TerminalTab
import org.dordevel.terminal.model.Theme

/**
 * Keeps no state of its own and reports every action through the callbacks, passing the tab id
 * where one applies. A tab counts as active only when its id equals activeTabId; if no id matches,
 * no chip is highlighted.
 */
@Composable
fun HeaderBar(
    tabs: List<TerminalTab>,
    activeTabId: String,
    theme: Theme,
    isSidebarOpen: Boolean,
    onToggleSidebar: () -> Unit,
    onNewTab: () -> Unit,
    onSwitchTab: (String) -> Unit,
    onCloseTab: (String) -> Unit,
    onToggleSearch: () -> Unit,
    onOpenPreferences: () -> Unit,
) {
    // A 40dp bar on the sidebar background, with fixed buttons on either side of a scrolling tab
    // strip.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(theme.sidebarBackground)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The content description follows isSidebarOpen, so accessibility services announce what a
        // tap will do.
        HeaderIconButton(Icons.Default.Menu, if (isSidebarOpen) "Hide sidebar" else "Show sidebar", theme, onToggleSidebar)
        // weight(1f) gives the tab strip all the width the four buttons leave over.
        // horizontalScroll lets overflowing tabs scroll instead of pushing the buttons off screen.
        Row(
            modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            tabs.forEach { tab ->
                val active = tab.id == activeTabId
                // clickable comes before padding in the chain, so the padded area is also part of
                // the chip's touch target for switching tabs.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (active) theme.activeColor else theme.cardBackground)
                        .clickable { onSwitchTab(tab.id) }
                        .padding(start = 10.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // maxLines = 1 keeps a long title on one line; the active title is bold in the
                    // teal accent.
                    Text(
                        text = tab.title,
                        color = if (active) Color(0xFF14B8A6) else theme.foregroundColor,
                        fontSize = 12.sp,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1
                    )
                    // The close icon has its own clickable, so a tap on it reports onCloseTab for
                    // this tab rather than switching to it.
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "Close tab",
                        tint = theme.foregroundColor,
                        modifier = Modifier.padding(start = 4.dp).size(16.dp).clickable { onCloseTab(tab.id) }
                    )
                }
            }
        }
        // These three buttons stay at the right end whatever the number of tabs.
        HeaderIconButton(Icons.Default.Add, "New tab", theme, onNewTab)
        HeaderIconButton(Icons.Default.Search, "Search", theme, onToggleSearch)
        HeaderIconButton(Icons.Default.Settings, "Preferences", theme, onOpenPreferences)
    }
}

/** A 36dp icon button tinted with the theme's foreground; the search bar and sidebar use it too. */
@Composable
internal fun HeaderIconButton(icon: ImageVector, description: String, theme: Theme, onClick: () -> Unit) {
    // IconButton passes the click straight to onClick; description becomes the icon's content
    // description.
    IconButton(onClick = onClick, modifier = Modifier.size(36.dp)) {
        Icon(icon, contentDescription = description, tint = theme.foregroundColor)
    }
}
