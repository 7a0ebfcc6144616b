/*
 * Packages the sidebar's commands, theme list, selected name, callbacks, modifier and three
 * change-flag ints so they can be replayed later through a two-argument function. Each call to
 * invoke supplies only a Composer and one Int, and both are passed with the stored values in one
 * call to sidebarContent.
 */
package org.dordevel.terminal.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import org.dordevel.terminal.model.Theme

class SidebarContentLambda(
    private val savedCommands: List<*>,
    private val selectedName: String,
    private val theme: Theme,
    private val themes: List<*>,
    private val onSelectTheme: (Any?) -> Unit,
    private val onSelectCommand: (Any?) -> Unit,
    private val onOpenSettings: () -> Unit,
    private val onAddCommandClick: () -> Unit,
    private val onDeleteCommand: (Any?) -> Unit,
    private val onAddSavedCommand: (String, String) -> Unit,
    private val onRunCommand: (Any?) -> Unit,
    private val onEditCommand: (Any?) -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * The casts throw before sidebarContent runs unless p1 is a Composer and p2 is a non-null Int.
     * p2 goes to contentChanged, kept apart from the three stored change flags.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return sidebarContent(
            savedCommands = savedCommands,
            selectedName = selectedName,
            theme = theme,
            themes = themes,
            onSelectTheme = onSelectTheme,
            onSelectCommand = onSelectCommand,
            onOpenSettings = onOpenSettings,
            onAddCommandClick = onAddCommandClick,
            onDeleteCommand = onDeleteCommand,
            onAddSavedCommand = onAddSavedCommand,
            onRunCommand = onRunCommand,
            onEditCommand = onEditCommand,
            modifier = modifier,
            changed = changed,
            changed1 = changed1,
            changed2 = changed2,
            composer = p1 as Composer,
            contentChanged = p2 as Int
        )
    }
}
