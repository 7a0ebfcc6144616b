/*
 * Renders a preferences dialog with a left tab rail and a scrolling right panel that shows one of
 * three pages. The dialog keeps only the selected tab index as its own state. Each edit builds a
 * new Config by copying the nested section that changed and passes it to onConfigChanged. Every
 * control reads its value from the config parameter, so a change shows up only after the caller
 * recomposes with the updated config. The pages share two helpers, one for uppercase group
 * headings and one for label-plus-control rows, and the shortcuts page only reads values.
 */
package org.dordevel.terminal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.util.Locale
import org.dordevel.terminal.model.BuiltinThemes
import org.dordevel.terminal.model.Config
import org.dordevel.terminal.model.Theme

/**
 * A modal-style dialog providing tabbed preferences for the workspace configuration.
 */
@Composable
fun PreferencesDialog(
    config: Config,
    theme: Theme,
    onConfigChanged: (Config) -> Unit,
    onDismissRequest: () -> Unit
) {
    // Index into tabTitles and into the when branches below, so 0 is Appearance, 1 is Terminal and
    // 2 is Shortcuts; because it is held by remember it survives recomposition but starts again at
    // 0 whenever the dialog re-enters composition.
    var selectedTab by remember { mutableStateOf(0) }
    // Position in this list is the tab index, so the order has to stay in step with the when at
    // the bottom of the content panel, and a title added here without a matching branch shows an
    // empty panel.
    val tabTitles = listOf("Appearance", "Terminal", "Shortcuts")

    // Both an outside dismiss and the Close button call onDismissRequest; the dialog does not hide
    // itself, so the caller has to stop composing it.
    Dialog(onDismissRequest = onDismissRequest) {
        // Takes 95% of the dialog window's width and 85% of its height; the border and the surface
        // use the same 8dp rounded shape so the outline follows the clipped corners.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.85f)
                .border(1.dp, theme.borderColor, RoundedCornerShape(8.dp)),
            shape = RoundedCornerShape(8.dp),
            color = theme.backgroundColor
        ) {
            Column(Modifier.fillMaxSize()) {
                // Toolbar Header
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(theme.cardBackground)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("Preferences", color = theme.foregroundColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)

                    Button(
                        onClick = onDismissRequest,
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = theme.cardBackground,
                            contentColor = theme.foregroundColor
                        )
                    ) {
                        Text("Close", fontSize = 12.sp)
                    }
                }

                // Divider separator
                HorizontalDivider(color = theme.borderColor, thickness = 1.dp)

                // Tab Rail layout
                Row(Modifier.fillMaxSize()) {
                    // Left Side: Tab list column
                    Column(
                        modifier = Modifier
                            .width(220.dp)
                            .fillMaxHeight()
                            .background(theme.backgroundColor)
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Builds one clickable row per title; a click stores that row's index,
                        // which both highlights the row (card background, accent colour, bold) and
                        // switches the page shown on the right.
                        tabTitles.forEachIndexed { index, title ->
                            val isSelected = selectedTab == index
                            Text(
                                text = title,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(
                                        if (isSelected) theme.cardBackground else theme.backgroundColor
                                    )
                                    .clickable { selectedTab = index }
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                color = if (isSelected) Color(0xFF14B8A6) else theme.foregroundColor,
                                fontSize = 12.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }

                    // Vertical Divider
                    VerticalDivider(color = theme.borderColor, thickness = 1.dp)

                    // Right Side: Content Panel Track
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp)
                    ) {
                        // Has no else branch, so a selectedTab outside 0..2 renders nothing; the
                        // enclosing Box scrolls vertically and applies its padding after the
                        // scroll modifier, so the padding moves with the content.
                        when (selectedTab) {
                            0 -> AppearancePage(config, theme, onConfigChanged)
                            1 -> TerminalPage(config, theme, onConfigChanged)
                            // Receives no callback, which makes the shortcut list view-only.
                            2 -> ShortcutsPage(config, theme)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun AppearancePage(config: Config, theme: Theme, onConfigChanged: (Config) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        PrefGroupTitle("Theme", theme)

        PrefRow("Active Theme", theme) {
            // Menu visibility is local to this row: clicking the theme name sets it, and both
            // dismissal and picking an entry clear it.
            var showThemeMenu by remember { mutableStateOf(false) }
            Box {
                // Shows the theme parameter's displayName rather than config.appearance.theme, so
                // this label changes only when the caller passes back a different Theme.
                Text(
                    text = theme.displayName,
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(theme.cardBackground)
                        .clickable { showThemeMenu = true }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = Color(0xFF14B8A6),
                    fontWeight = FontWeight.SemiBold
                )
                // Sits inside the same Box as the label, so the menu opens anchored to the theme
                // name.
                DropdownMenu(
                    expanded = showThemeMenu,
                    onDismissRequest = { showThemeMenu = false },
                    modifier = Modifier.background(theme.backgroundColor)
                ) {
                    // Lists every built-in theme in declaration order; the stored value is the
                    // theme's name string, not its displayName.
                    BuiltinThemes.entries.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(option.displayName, color = theme.foregroundColor) },
                            onClick = {
                                onConfigChanged(config.copy(appearance = config.appearance.copy(theme = option.name)))
                                showThemeMenu = false
                            }
                        )
                    }
                }
            }
        }

        PrefGroupTitle("Font", theme)

        // The label truncates the size with toInt, so 13.5 is shown as "13sp".
        PrefRow("Font Size (${config.appearance.fontSize.toInt()}sp)", theme) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Subtracts 1 and clamps at 8, so 8.5 becomes 8 rather than 7.5. At exactly 8 the
                // result is still 8, and the callback fires with an unchanged value.
                Button(
                    onClick = {
                        val newSize = (config.appearance.fontSize - 1f).coerceAtLeast(8f)
                        onConfigChanged(config.copy(appearance = config.appearance.copy(fontSize = newSize)))
                    },
                    modifier = Modifier.size(32.dp),
                    contentPadding = PaddingValues(0.dp)
                ) { Text("-") }
                Spacer(Modifier.width(8.dp))
                // Adds 1 and clamps at 36, so 35.5 becomes 36, and at 36 each further click
                // reports 36 again.
                Button(
                    onClick = {
                        val newSize = (config.appearance.fontSize + 1f).coerceAtMost(36f)
                        onConfigChanged(config.copy(appearance = config.appearance.copy(fontSize = newSize)))
                    },
                    modifier = Modifier.size(32.dp),
                    contentPadding = PaddingValues(0.dp)
                ) { Text("+") }
            }
        }

        PrefGroupTitle("Cursor", theme)

        PrefRow("Cursor Shape", theme) {
            // These strings are stored verbatim as cursorShape. Highlighting uses exact string
            // equality, so a stored value not in this list, or in another case, leaves no option
            // selected.
            val shapes = listOf("block", "ibeam", "underline")
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                shapes.forEach { shape ->
                    val isSelected = config.appearance.cursorShape == shape
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(if (isSelected) Color(0xFF14B8A6) else theme.cardBackground)
                            .clickable {
                                onConfigChanged(config.copy(appearance = config.appearance.copy(cursorShape = shape)))
                            }
                            .padding(horizontal = 8.dp, vertical = 6.dp)
                    ) {
                        // Capitalizes only the first character for display, so "ibeam" is shown as
                        // "Ibeam" while the stored value stays lowercase.
                        Text(
                            text = shape.replaceFirstChar { it.uppercase() },
                            color = if (isSelected) Color.White else theme.foregroundColor,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }

        PrefRow("Cursor Blink", theme) {
            // Follows the same pattern as cursor shape: the exact string is stored as cursorBlink
            // and matched by equality, and "system" is shown as "System".
            val blinks = listOf("system", "on", "off")
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                blinks.forEach { blinkMode ->
                    val isSelected = config.appearance.cursorBlink == blinkMode
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(if (isSelected) Color(0xFF14B8A6) else theme.cardBackground)
                            .clickable {
                                onConfigChanged(config.copy(appearance = config.appearance.copy(cursorBlink = blinkMode)))
                            }
                            .padding(horizontal = 8.dp, vertical = 6.dp)
                    ) {
                        Text(
                            text = blinkMode.replaceFirstChar { it.uppercase() },
                            color = if (isSelected) Color.White else theme.foregroundColor,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun TerminalPage(config: Config, theme: Theme, onConfigChanged: (Config) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        PrefGroupTitle("Buffer and Bell", theme)

        // Shows the value as plain text only; this page offers no way to change the scrollback
        // size.
        PrefRow("Scrollback Lines", theme) {
            Text(
                text = config.terminal.scrollbackLines.toString(),
                color = theme.foregroundColor,
                fontWeight = FontWeight.SemiBold
            )
        }

        PrefRow("Audible Bell", theme) {
            // Switch passes the new checked state as it, and that value is written straight into
            // the terminal section.
            Switch(
                checked = config.terminal.audibleBell,
                onCheckedChange = { onConfigChanged(config.copy(terminal = config.terminal.copy(audibleBell = it))) }
            )
        }

        PrefRow("Confirm on Close", theme) {
            // Although shown on the Terminal page, this setting is read from and written to the
            // general section.
            Switch(
                checked = config.general.confirmOnClose,
                onCheckedChange = { onConfigChanged(config.copy(general = config.general.copy(confirmOnClose = it))) }
            )
        }

        PrefGroupTitle("Shell and Working Directory", theme)

        // A null shell is shown as an empty field. ifBlank turns empty or whitespace-only input
        // into null, so typing "  " stores null and the field shows empty again. The text comes
        // only from config, so each keystroke appears only after the caller feeds the new config
        // back.
        OutlinedTextField(
            value = config.general.shell ?: "",
            onValueChange = {
                onConfigChanged(config.copy(general = config.general.copy(shell = it.ifBlank { null })))
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Shell") },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = theme.foregroundColor,
                unfocusedTextColor = theme.foregroundColor
            )
        )

        // Uses the same null and blank mapping as the shell field, writing workingDirectory in the
        // general section.
        OutlinedTextField(
            value = config.general.workingDirectory ?: "",
            onValueChange = {
                onConfigChanged(config.copy(general = config.general.copy(workingDirectory = it.ifBlank { null })))
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Working Directory") },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = theme.foregroundColor,
                unfocusedTextColor = theme.foregroundColor
            )
        )
    }
}

@Composable
private fun ShortcutsPage(config: Config, theme: Theme) {
    // Pairs a fixed display label with each binding string, in the order the rows appear; the 18
    // entries must be extended here by hand for any new shortcut field to be listed.
    val shortcutList = listOf(
        "New Tab" to config.shortcuts.newTab,
        "Close Tab" to config.shortcuts.closeTab,
        "Close Window" to config.shortcuts.closeWindow,
        "Next Tab" to config.shortcuts.nextTab,
        "Prev Tab" to config.shortcuts.prevTab,
        "Split Horizontal" to config.shortcuts.splitHorizontal,
        "Split Vertical" to config.shortcuts.splitVertical,
        "Close Pane" to config.shortcuts.closePane,
        "Focus Next Pane" to config.shortcuts.focusNextPane,
        "Focus Prev Pane" to config.shortcuts.focusPrevPane,
        "Toggle Sidebar" to config.shortcuts.toggleSidebar,
        "Search" to config.shortcuts.search,
        "Copy" to config.shortcuts.copy,
        "Paste" to config.shortcuts.paste,
        "Select All" to config.shortcuts.selectAll,
        "Zoom In" to config.shortcuts.zoomIn,
        "Zoom Out" to config.shortcuts.zoomOut,
        "Zoom Reset" to config.shortcuts.zoomReset
    )

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PrefGroupTitle("Keyboard Shortcuts", theme)
        // Destructures each pair into its label and binding, and shows the binding text in an
        // accent-coloured chip with no click handling.
        shortcutList.forEach { (name, bind) ->
            PrefRow(name, theme) {
                Text(
                    text = bind,
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(theme.cardBackground)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = Color(0xFF14B8A6),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

@Composable
private fun PrefGroupTitle(title: String, theme: Theme) {
    // Uppercases with Locale.ROOT so headings do not change with the device's default locale,
    // where case rules such as the Turkish dotted i differ.
    Text(
        text = title.uppercase(Locale.ROOT),
        modifier = Modifier.padding(vertical = 4.dp),
        color = Color(0xFF14B8A6),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Gives every settings row the same layout, with the label on the left and a caller-supplied
 * control on the right.
 */
@Composable
private fun PrefRow(label: String, theme: Theme, content: @Composable () -> Unit) {
    // A minimum height of 36dp keeps rows even when the control is shorter, such as the plain
    // scrollback text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 36.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f lets the label take all the width the control leaves, which pushes the control
        // to the right edge.
        Text(text = label, modifier = Modifier.weight(1f), color = theme.foregroundColor, fontSize = 13.sp)
        content()
    }
}
