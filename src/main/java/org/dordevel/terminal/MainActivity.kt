/*
 * Hosts the terminal's whole screen in one activity: a Compose tree built from snapshot state
 * fields, plus tab, pane, clipboard and key-binding helpers that change that state. UI callbacks
 * and hardware shortcuts both call the same helpers, such as createNewTab, splitActiveTab and the
 * close functions. Reassigning a state field triggers recomposition. Settings are loaded once at
 * start and written back through the repository after each change. Closing a tab that still has a
 * live shell can be deferred behind a confirmation dialog, which keeps the pending close in a
 * lambda until the user answers.
 */
package org.dordevel.terminal

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.dordevel.terminal.model.BuiltinThemes
import org.dordevel.terminal.model.Config
import org.dordevel.terminal.model.SavedCommand
import org.dordevel.terminal.model.SplitOrientation
import org.dordevel.terminal.model.TerminalPane
import org.dordevel.terminal.model.TerminalTab
import org.dordevel.terminal.model.Theme
import org.dordevel.terminal.pty.PtySession
import org.dordevel.terminal.repository.ConfigRepository
import org.dordevel.terminal.ui.CloseConfirmAlertDialog
import org.dordevel.terminal.ui.ContextMenuDialog
import org.dordevel.terminal.ui.HeaderBar
import org.dordevel.terminal.ui.ModifierBar
import org.dordevel.terminal.ui.PaneContainer
import org.dordevel.terminal.ui.PreferencesDialog
import org.dordevel.terminal.ui.SearchBar
import org.dordevel.terminal.ui.Sidebar

class MainActivity : ComponentActivity() {

    /**
     * Assigned first in onCreate; reading it earlier throws, since it is lateinit.
     */
    private lateinit var configRepo: ConfigRepository

    // State variables
    private var configState by mutableStateOf(Config())
    /**
     * List order is display order, and the Ctrl+Comma / Ctrl+Period handlers wrap around it by
     * index.
     */
    private val tabs = mutableStateListOf<TerminalTab>()
    /**
     * Empty until the first tab is created in onCreate; an id that matches no tab makes activeTab
     * null.
     */
    private var activeTabId by mutableStateOf("")
    private var isSidebarOpen by mutableStateOf(false)
    private var isSearchOpen by mutableStateOf(false)
    private var isPreferencesOpen by mutableStateOf(false)
    /**
     * A non-null value is what shows the context menu, so setting it back to null is the only way
     * to hide it.
     */
    private var contextMenuTargetPane by mutableStateOf<TerminalPane?>(null)
    private var showCloseConfirm by mutableStateOf(false)
    /**
     * Held in a plain field, not state, because only showCloseConfirm drives the dialog; the
     * lambda just has to survive until the user confirms or dismisses.
     */
    private var pendingCloseAction: (() -> Unit)? = null

    /**
     * Derived from configState on each read, so inside setContent a theme change in the config
     * recomposes the UI with the new colours.
     */
    val currentTheme: Theme
        get() = BuiltinThemes.get(configState.appearance.theme)

    /**
     * Linear lookup by id on each access; returns null when activeTabId matches no tab.
     */
    val activeTab: TerminalTab?
        get() = tabs.find { it.id == activeTabId }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        configRepo = ConfigRepository(this)
        // Must run before createNewTab, because that method's default arguments read
        // configState.general; otherwise the first tab would use the defaults of a fresh Config().
        configState = configRepo.load()

        // Create initial tab
        createNewTab()

        // Everything below reads the state fields, so any later assignment to them, from callbacks
        // or dispatchKeyEvent, redraws the affected parts.
        setContent {
            val theme = currentTheme

            Surface(
                modifier = Modifier
                    .fillMaxSize()
                    .systemBarsPadding(),
                color = theme.backgroundColor
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    // 1. Header/Tabs Bar
                    HeaderBar(
                        tabs = tabs,
                        activeTabId = activeTabId,
                        theme = theme,
                        isSidebarOpen = isSidebarOpen,
                        onToggleSidebar = { isSidebarOpen = !isSidebarOpen },
                        onNewTab = { createNewTab() },
                        onSwitchTab = { id -> activeTabId = id },
                        onCloseTab = { id -> closeTabWithConfirmation(id) },
                        onToggleSearch = { isSearchOpen = !isSearchOpen },
                        onOpenPreferences = { isPreferencesOpen = true }
                    )

                    // 2. Optional Search Bar
                    if (isSearchOpen) {
                        // Each callback acts only on the active pane's buffer and then invalidates
                        // its canvas so highlights are redrawn. A null tab, pane or canvas skips
                        // that step without error.
                        SearchBar(
                            theme = theme,
                            onSearch = { query, caseSens, regex ->
                                activeTab?.activePane?.buffer?.search(query, caseSens, regex)
                                activeTab?.activePane?.canvasView?.invalidate()
                            },
                            onFindNext = {
                                activeTab?.activePane?.buffer?.findNext()
                                activeTab?.activePane?.canvasView?.invalidate()
                            },
                            onFindPrevious = {
                                activeTab?.activePane?.buffer?.findPrevious()
                                activeTab?.activePane?.canvasView?.invalidate()
                            },
                            onClose = {
                                activeTab?.activePane?.buffer?.clearSearch()
                                activeTab?.activePane?.canvasView?.invalidate()
                                isSearchOpen = false
                            }
                        )
                    }

                    // 3. Main layout (Sidebar + Terminal Area)
                    Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
                        // The offset lambda returns minus the full width, so the sidebar slides in
                        // from the left edge and back out to it.
                        AnimatedVisibility(
                            visible = isSidebarOpen,
                            enter = slideInHorizontally { fullWidth -> -fullWidth },
                            exit = slideOutHorizontally { fullWidth -> -fullWidth }
                        ) {
                            // The config callbacks build a new Config with copy and reassign
                            // configState rather than mutating it, which is what lets
                            // recomposition notice the change; each change is then saved at once.
                            Sidebar(
                                tabs = tabs,
                                activeTabId = activeTabId,
                                theme = theme,
                                savedCommands = configState.savedCommands,
                                onSwitchTab = { id -> activeTabId = id },
                                onCloseTab = { id -> closeTabWithConfirmation(id) },
                                onNewTab = { createNewTab() },
                                onCloseAllTabs = { closeAllTabsWithConfirmation() },
                                onRunCommand = { cmd ->
                                    createNewTab(initialCommand = cmd.command)
                                },
                                onAddSavedCommand = { name, cmd ->
                                    val updatedList = configState.savedCommands + SavedCommand(name = name, command = cmd)
                                    configState = configState.copy(savedCommands = updatedList)
                                    configRepo.save(configState)
                                },
                                onRemoveSavedCommand = { id ->
                                    val updatedList = configState.savedCommands.filter { it.id != id }
                                    configState = configState.copy(savedCommands = updatedList)
                                    configRepo.save(configState)
                                },
                                onSwitchTheme = { newTheme ->
                                    configState = configState.copy(
                                        appearance = configState.appearance.copy(theme = newTheme.name)
                                    )
                                    configRepo.save(configState)
                                }
                            )
                        }

                        Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                            // With no active tab the box stays empty. Focus changes are written
                            // straight to the tab's activePaneId.
                            activeTab?.let { currTab ->
                                PaneContainer(
                                    tab = currTab,
                                    theme = theme,
                                    config = configState,
                                    onPaneActivated = { pane -> currTab.activePaneId = pane.id },
                                    onContextMenuRequested = { pane, _, _ ->
                                        contextMenuTargetPane = pane
                                    }
                                )
                            }
                        }
                    }

                    // 4. Bottom Modifier Bar
                    ModifierBar(
                        theme = theme,
                        onSendKey = { keyStr ->
                            activeTab?.activePane?.ptySession?.write(keyStr)
                        },
                        onSendCtrlKey = { char ->
                            // Maps a letter to its control character (a -> 0x01 ... z -> 0x1A)
                            val code = char.lowercaseChar().code
                            if (code in 97..122) {
                                // compute control character sequence
                                val ctrlCode = code - 96
                                // The control byte is written only for a to z after lowercasing.
                                // For example 'C' gives code 99, and 99 - 96 = 3 is sent; a char
                                // such as '[' falls outside 97..122 and nothing is sent.
                                activeTab?.activePane?.ptySession?.write(byteArrayOf(ctrlCode.toByte()))
                            }
                        }
                    )
                }

                // Overlays / Dialogs
                if (isPreferencesOpen) {
                    // Saving replaces the whole config in one step and persists it; the theme and
                    // other settings take effect on the next recomposition.
                    PreferencesDialog(
                        config = configState,
                        theme = theme,
                        onConfigChanged = { newCfg ->
                            configState = newCfg
                            configRepo.save(newCfg)
                        },
                        onDismissRequest = { isPreferencesOpen = false }
                    )
                }

                // The dialog acts on the pane that was long-pressed, not necessarily the active
                // pane. The split actions, however, always target the active tab.
                contextMenuTargetPane?.let { pane ->
                    ContextMenuDialog(
                        theme = theme,
                        onCopy = {
                            val text = pane.buffer.getSelectedText()
                            if (text.isNotEmpty()) copyToClipboard(text)
                        },
                        onPaste = {
                            val text = getFromClipboard()
                            if (text.isNotEmpty()) pane.ptySession?.write(text)
                        },
                        onSelectAll = {
                            pane.buffer.selectAll()
                            pane.canvasView?.invalidate()
                        },
                        onSplitHorizontal = {
                            splitActiveTab(SplitOrientation.HORIZONTAL)
                        },
                        onSplitVertical = {
                            splitActiveTab(SplitOrientation.VERTICAL)
                        },
                        onClosePane = {
                            activeTab?.let { currTab ->
                                val emptyAfterClose = currTab.closePane(pane.id)
                                // closePane reports whether the tab is left with no panes; in that
                                // case the tab is removed directly, with no close confirmation.
                                if (emptyAfterClose) {
                                    closeTabDirectly(currTab.id)
                                }
                            }
                        },
                        onDismissRequest = { contextMenuTargetPane = null }
                    )
                }

                if (showCloseConfirm) {
                    // The flag is cleared before the pending action runs, so an action that
                    // finishes the activity never leaves the dialog flagged open. Both paths drop
                    // the lambda so it cannot run twice.
                    CloseConfirmAlertDialog(
                        theme = theme,
                        onConfirm = {
                            showCloseConfirm = false
                            pendingCloseAction?.invoke()
                            pendingCloseAction = null
                        },
                        onDismissRequest = {
                            showCloseConfirm = false
                            pendingCloseAction = null
                        }
                    )
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Management commands
    // -------------------------------------------------------------------------
    private fun createNewTab(
        initialShell: String = configState.general.shell ?: PtySession.detectDefaultShell(),
        initialCwd: String? = configState.general.workingDirectory,
        initialCommand: String? = null
    ) {
        // The default arguments are evaluated on each call, so a shell or working directory
        // changed in preferences applies to the next tab without a restart.
        val primaryPane = TerminalPane(
            context = this,
            initialShell = initialShell,
            initialCwd = initialCwd,
            initialCommand = initialCommand,
            onBell = { ringBell() }
        )

        val newTab = TerminalTab(
            primaryPane = primaryPane
        )
        tabs.add(newTab)
        // The new tab is appended at the end and always becomes the active one.
        activeTabId = newTab.id
    }

    private fun splitActiveTab(orientation: SplitOrientation) {
        val currTab = activeTab ?: return
        // The new pane takes the configured shell and directory but never an initial command.
        if (currTab.secondaryPane != null) {
            // A tab holds at most two panes
            return
        }
        val newPane = TerminalPane(
            context = this,
            initialShell = configState.general.shell ?: PtySession.detectDefaultShell(),
            initialCwd = configState.general.workingDirectory,
            onBell = { ringBell() }
        )
        // Orientation comes from the caller, either the context menu or Ctrl+Shift+M/N.
        currTab.split(orientation, newPane)
    }

    /**
     * Plays a short beep for the terminal bell, only while the Audible Bell preference is on.
     */
    private fun ringBell() {
        if (configState.terminal.audibleBell) bellTone.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
    }

    private val bellTone by lazy { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80) }

    private fun closeTabWithConfirmation(tabId: String) {
        val tab = tabs.find { it.id == tabId } ?: return
        // A null session counts as not alive because of the comparison with true. The tab is
        // treated as busy if either pane still runs.
        val isProcessAlive = tab.primaryPane.ptySession?.isAlive() == true || tab.secondaryPane?.ptySession?.isAlive() == true

        // Confirmation is asked only when the setting is on and some shell is alive; otherwise the
        // tab closes immediately.
        if (configState.general.confirmOnClose && isProcessAlive) {
            pendingCloseAction = { closeTabDirectly(tabId) }
            showCloseConfirm = true
        } else {
            closeTabDirectly(tabId)
        }
    }

    private fun closeTabDirectly(tabId: String) {
        val index = tabs.indexOfFirst { it.id == tabId }
        if (index != -1) {
            // The tab is removed before close() is called, so the UI stops showing it even while
            // its panes shut down.
            val closingTab = tabs.removeAt(index)
            closingTab.close()

            if (tabs.isEmpty()) {
                // Quit app when last tab is closed
                finish()
            } else if (activeTabId == tabId) {
                // Switch to the previous tab
                val nextIdx = (index - 1).coerceAtLeast(0)
                // The index is taken from before removal, so it selects the tab that was left of
                // the closed one. Closing index 2 of four tabs activates the new index 1; closing
                // index 0 stays at 0, the former second tab. A closed tab that was not active
                // leaves the selection unchanged.
                activeTabId = tabs[nextIdx].id
            }
        }
    }

    private fun closeAllTabsWithConfirmation() {
        // Find if any shell is alive
        val isAnyAlive = tabs.any { tab ->
            tab.primaryPane.ptySession?.isAlive() == true || tab.secondaryPane?.ptySession?.isAlive() == true
        }

        if (configState.general.confirmOnClose && isAnyAlive) {
            // Tabs are closed and the list cleared before finish(), so onDestroy later finds an
            // empty list and no tab is closed twice.
            pendingCloseAction = {
                tabs.forEach { it.close() }
                tabs.clear()
                finish()
            }
            showCloseConfirm = true
        } else {
            // Same sequence as the deferred action, run at once when nothing needs confirming.
            tabs.forEach { it.close() }
            tabs.clear()
            finish()
        }
    }

    private fun copyToClipboard(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only plain text is placed on the clipboard; the label is the clip's description, not its
        // content.
        val clip = ClipData.newPlainText("DordeVel Selection", text)
        clipboard.setPrimaryClip(clip)
    }

    private fun getFromClipboard(): String {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip
        val item = clip?.getItemAt(0)
        // A missing clip, or an item with no text, yields an empty string, which every caller
        // treats as nothing to paste.
        return item?.text?.toString() ?: ""
    }

    // -------------------------------------------------------------------------
    // Hardware key bindings (Command Mapping)
    // -------------------------------------------------------------------------
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled here; key-up events and unmatched keys fall through to
        // the default dispatch at the end.
        if (event.action == KeyEvent.ACTION_DOWN) {
            val ctrl = event.isCtrlPressed
            val shift = event.isShiftPressed
            val alt = event.isAltPressed

            // F9 toggles the sidebar
            if (event.keyCode == KeyEvent.KEYCODE_F9) {
                // F9 is checked before any modifier, so it toggles the sidebar whatever modifiers
                // are held.
                isSidebarOpen = !isSidebarOpen
                return true
            }

            // The first when is checked before the Shift-only block. Ctrl+Shift+B, T, W, comma,
            // period and the zoom keys are therefore caught here, which is how Ctrl+Shift+W
            // reaches the close-all branch.
            if (ctrl) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_B -> {
                        // Ctrl+B: Toggle sidebar
                        isSidebarOpen = !isSidebarOpen
                        return true
                    }
                    KeyEvent.KEYCODE_T -> {
                        // Ctrl+T: New tab
                        createNewTab()
                        return true
                    }
                    KeyEvent.KEYCODE_W -> {
                        // Ctrl+W: Close active tab
                        if (!shift) {
                            // With no active tab nothing is closed, but the key is still consumed.
                            activeTab?.let { closeTabWithConfirmation(it.id) }
                            return true
                        } else {
                            // Ctrl+Shift+W: Close all tabs
                            closeAllTabsWithConfirmation()
                            return true
                        }
                    }
                    KeyEvent.KEYCODE_COMMA -> {
                        // Ctrl+Comma: Previous tab
                        val currIdx = tabs.indexOfFirst { it.id == activeTabId }
                        if (currIdx != -1 && tabs.isNotEmpty()) {
                            // Wraps to the end: with three tabs and index 0 active, the previous
                            // tab is index 2.
                            val prevIdx = if (currIdx - 1 < 0) tabs.size - 1 else currIdx - 1
                            activeTabId = tabs[prevIdx].id
                        }
                        return true
                    }
                    KeyEvent.KEYCODE_PERIOD -> {
                        // Ctrl+Period: Next tab
                        val currIdx = tabs.indexOfFirst { it.id == activeTabId }
                        if (currIdx != -1 && tabs.isNotEmpty()) {
                            // The modulo wraps to the start: with three tabs and index 2 active,
                            // (2 + 1) % 3 = 0.
                            val nextIdx = (currIdx + 1) % tabs.size
                            activeTabId = tabs[nextIdx].id
                        }
                        return true
                    }
                    // Equals is mapped as well, so Ctrl+= zooms in without needing Shift to type
                    // plus.
                    KeyEvent.KEYCODE_PLUS, KeyEvent.KEYCODE_EQUALS -> {
                        // Ctrl + "+": Zoom IN
                        activeTab?.activePane?.canvasView?.zoomIn()
                        return true
                    }
                    KeyEvent.KEYCODE_MINUS -> {
                        // Ctrl + "-": Zoom OUT
                        activeTab?.activePane?.canvasView?.zoomOut()
                        return true
                    }
                    KeyEvent.KEYCODE_0 -> {
                        // Ctrl + "0": Zoom RESET
                        activeTab?.activePane?.canvasView?.zoomReset()
                        return true
                    }
                }

                // Handle Shift-prefixed Ctrl commands
                if (shift) {
                    // Reached only when Ctrl is held and the key did not match the first when, so
                    // these letters need both Ctrl and Shift.
                    when (event.keyCode) {
                        KeyEvent.KEYCODE_A -> {
                            // Ctrl+Shift+A: Select all
                            activeTab?.activePane?.let { pane ->
                                pane.buffer.selectAll()
                                pane.canvasView?.invalidate()
                            }
                            return true
                        }
                        KeyEvent.KEYCODE_C -> {
                            // Ctrl+Shift+C: Copy selection
                            activeTab?.activePane?.let { pane ->
                                val selected = pane.buffer.getSelectedText()
                                // An empty selection leaves the clipboard untouched.
                                if (selected.isNotEmpty()) {
                                    copyToClipboard(selected)
                                }
                            }
                            return true
                        }
                        KeyEvent.KEYCODE_F -> {
                            // Ctrl+Shift+F: Toggle search
                            isSearchOpen = !isSearchOpen
                            return true
                        }
                        KeyEvent.KEYCODE_V -> {
                            // Ctrl+Shift+V: Paste text into shell
                            val text = getFromClipboard()
                            if (text.isNotEmpty()) {
                                activeTab?.activePane?.ptySession?.write(text)
                            }
                            return true
                        }
                        KeyEvent.KEYCODE_X -> {
                            // Ctrl+Shift+X: Close active pane
                            // As in the context menu, a tab left with no panes is removed.
                            activeTab?.let { if (it.closePane(it.activePaneId)) closeTabDirectly(it.id) }
                            return true
                        }
                        KeyEvent.KEYCODE_M -> {
                            // Ctrl+Shift+M: Split Vertical
                            splitActiveTab(SplitOrientation.VERTICAL)
                            return true
                        }
                        KeyEvent.KEYCODE_N -> {
                            // Ctrl+Shift+N: Split Horizontal
                            splitActiveTab(SplitOrientation.HORIZONTAL)
                            return true
                        }
                    }
                }
            }
        }
        // Returns whatever the default dispatch decides for keys not consumed above.
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes any panes still open when the activity is destroyed without going through the
        // close helpers; clearing keeps the list from holding closed tabs.
        tabs.forEach { it.close() }
        tabs.clear()
    }
}
