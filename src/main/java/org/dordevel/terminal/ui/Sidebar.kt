/*
 * Draws the sliding sidebar: the tab list with new-tab and close-all buttons, then the saved
 * commands and themes, which go through SidebarContentLambda and sidebarContent. There a click on
 * a saved command runs it, its delete button removes it, the add button opens a dialog built from
 * AddCommandContent and CancelLabel, and a click on a theme, shown with ThemeNameText, switches to
 * it.
 */
package org.dordevel.terminal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ClearAll
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dordevel.terminal.model.BuiltinThemes
import org.dordevel.terminal.model.SavedCommand
import org.dordevel.terminal.model.TerminalTab
import org.dordevel.terminal.model.Theme

/**
 * Lays out the tab rows, then the saved-command and theme section. SidebarContentLambda receives
 * the saved commands, the current theme's name, the built-in themes and adapters that cast Any?
 * arguments back to Theme or SavedCommand before calling Sidebar's own callbacks.
 */
@Composable
fun Sidebar(
    tabs: List<TerminalTab>,
    activeTabId: String,
    theme: Theme,
    savedCommands: List<SavedCommand>,
    onSwitchTab: (String) -> Unit,
    onCloseTab: (String) -> Unit,
    onNewTab: () -> Unit,
    onCloseAllTabs: () -> Unit,
    onRunCommand: (SavedCommand) -> Unit,
    onAddSavedCommand: (String, String) -> Unit,
    onRemoveSavedCommand: (String) -> Unit,
    onSwitchTheme: (Theme) -> Unit,
) {
    // Fixed at 240dp wide and full height. verticalScroll comes before padding, so the padding
    // scrolls with the content.
    Column(
        modifier = Modifier
            .width(240.dp)
            .fillMaxHeight()
            .background(theme.sidebarBackground)
            .verticalScroll(rememberScrollState())
            .padding(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) pushes the new-tab and close-all buttons to the right edge.
            SidebarTitle("TABS", theme, Modifier.weight(1f))
            HeaderIconButton(Icons.Default.Add, "New tab", theme, onNewTab)
            HeaderIconButton(Icons.Default.ClearAll, "Close all tabs", theme, onCloseAllTabs)
        }
        // Each tab row switches to its tab on tap and is highlighted when its id equals
        // activeTabId.
        tabs.forEach { tab ->
            SidebarItem(tab.title, tab.id == activeTabId, theme, { onSwitchTab(tab.id) }) {
                // The trailing button's own click closes this tab rather than switching to it.
                HeaderIconButton(Icons.Default.Close, "Close tab", theme) { onCloseTab(tab.id) }
            }
        }
        // Callbacks with nothing in MainActivity to hand them to stay empty.
        SidebarContentLambda(
            savedCommands = savedCommands,
            selectedName = theme.name,
            theme = theme,
            themes = BuiltinThemes.entries,
            onSelectTheme = { onSwitchTheme(it as Theme) },
            onSelectCommand = {},
            onOpenSettings = {},
            onAddCommandClick = {},
            onDeleteCommand = { onRemoveSavedCommand((it as SavedCommand).id) },
            onAddSavedCommand = onAddSavedCommand,
            onRunCommand = { onRunCommand(it as SavedCommand) },
            onEditCommand = {},
            modifier = Modifier.fillMaxWidth(),
            changed = 0,
            changed1 = 0,
            changed2 = 0
        ).invoke(currentComposer, 0)
    }
}

/**
 * Draws the saved-command and theme lists with the add-command dialog. It takes the Composer it
 * runs in as a parameter, so it hands its content to that Composer as the (Composer, Int)
 * function a composable lambda compiles to.
 */
@Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
fun sidebarContent(
    savedCommands: List<*>,
    selectedName: String,
    theme: Theme,
    themes: List<*>,
    onSelectTheme: (Any?) -> Unit,
    onSelectCommand: (Any?) -> Unit,
    onOpenSettings: () -> Unit,
    onAddCommandClick: () -> Unit,
    onDeleteCommand: (Any?) -> Unit,
    onAddSavedCommand: (String, String) -> Unit,
    onRunCommand: (Any?) -> Unit,
    onEditCommand: (Any?) -> Unit,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    changed2: Int,
    composer: Composer,
    contentChanged: Int,
): Any? {
    // Forwards the lists, theme, modifier and four of the callbacks to CommandsAndThemes.
    val content: @Composable () -> Unit = {
        CommandsAndThemes(savedCommands, theme, themes, onSelectTheme, onDeleteCommand, onAddSavedCommand, onRunCommand, modifier)
    }
    // Widening to Any lets the next line cast the lambda to a two-argument function type.
    val compiled: Any = content
    // Invokes the content with the given composer and contentChanged and returns its result; if
    // the lambda is not a Function2, the cast throws ClassCastException.
    return (compiled as Function2<Composer, Int, Any?>).invoke(composer, contentChanged)
}

/**
 * Both lists are typed List<*>, so each element is cast to SavedCommand or Theme; an element of
 * any other type throws ClassCastException.
 */
@Composable
private fun CommandsAndThemes(
    savedCommands: List<*>,
    theme: Theme,
    themes: List<*>,
    onSelectTheme: (Any?) -> Unit,
    onDeleteCommand: (Any?) -> Unit,
    onAddSavedCommand: (String, String) -> Unit,
    onRunCommand: (Any?) -> Unit,
    modifier: Modifier,
) {
    // Dialog visibility and both field values are remembered here, so typed text survives
    // recomposition while the dialog is open.
    val showAddCmdDialog = remember { mutableStateOf(false) }
    val newCmdName = remember { mutableStateOf("") }
    val newCmdString = remember { mutableStateOf("") }

    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SidebarTitle("SAVED COMMANDS", theme, Modifier.weight(1f))
            HeaderIconButton(Icons.Default.Add, "Add command", theme) { showAddCmdDialog.value = true }
        }
        // Tapping a command's row passes the command itself to onRunCommand; its delete button
        // passes it to onDeleteCommand. These rows are never shown as active.
        savedCommands.forEach { cmd ->
            SidebarItem((cmd as SavedCommand).name, false, theme, { onRunCommand(cmd) }) {
                HeaderIconButton(Icons.Default.Delete, "Delete command", theme) { onDeleteCommand(cmd) }
            }
        }
        SidebarTitle("THEMES", theme)
        // Each listed theme is a full-width row whose tap passes that element to onSelectTheme.
        // Its label is ThemeNameText, built from the listed theme and the current one and composed
        // through Content().
        themes.forEach { listed ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(4.dp))
                    .clickable { onSelectTheme(listed) }
                    .padding(horizontal = 8.dp, vertical = 6.dp)
            ) {
                ThemeNameText(listed as Theme, theme).Content()
            }
        }
    }

    // Composed only while showAddCmdDialog is true. Tapping outside the dialog or pressing Cancel
    // sets it to false, and neither clears newCmdName or newCmdString, so reopening shows the
    // earlier text.
    if (showAddCmdDialog.value) {
        AlertDialog(
            onDismissRequest = { showAddCmdDialog.value = false },
            containerColor = theme.backgroundColor,
            title = { Text("Add Command", color = theme.foregroundColor) },
            text = {
                Column {
                    // The name and command are single-line fields bound to their remembered
                    // states; AddCommandContent receives the command state before the name state.
                    OutlinedTextField(
                        value = newCmdName.value,
                        onValueChange = { newCmdName.value = it },
                        label = { Text("Name") },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = newCmdString.value,
                        onValueChange = { newCmdString.value = it },
                        label = { Text("Command") },
                        singleLine = true
                    )
                }
            },
            confirmButton = { AddCommandContent(onAddSavedCommand, newCmdString, newCmdName, showAddCmdDialog).Content() },
            dismissButton = {
                TextButton(onClick = { showAddCmdDialog.value = false }) {
                    // with makes the CancelLabel built from the theme the receiver, so Content()
                    // is called on it inside the TextButton.
                    with(CancelLabel(theme)) { Content() }
                }
            }
        )
    }
}

/**
 * A small bold heading at 60% of the foreground's opacity. The modifier lets callers such as the
 * TABS row give it a weight.
 */
@Composable
private fun SidebarTitle(title: String, theme: Theme, modifier: Modifier = Modifier) {
    Text(
        text = title,
        color = theme.foregroundColor.copy(alpha = 0.6f),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        modifier = modifier.padding(horizontal = 8.dp, vertical = 8.dp)
    )
}

/** One clickable sidebar row with a label and a trailing button; active rows use the teal accent. */
@Composable
private fun SidebarItem(label: String, active: Boolean, theme: Theme, onClick: () -> Unit, trailing: @Composable () -> Unit) {
    // clickable comes before padding, so the whole row, padding included, is the touch target; the
    // trailing button keeps its own click.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .background(if (active) theme.activeColor else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(start = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the one-line label the room the trailing button leaves, so a long label
        // cannot push the button out.
        Text(
            text = label,
            color = if (active) Color(0xFF14B8A6) else theme.foregroundColor,
            fontSize = 13.sp,
            maxLines = 1,
            modifier = Modifier.weight(1f)
        )
        Spacer(Modifier.width(4.dp))
        trailing()
    }
}
