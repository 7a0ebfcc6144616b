/*
 * Immutable keyboard-shortcut table holding one accelerator string per action, each defaulting to
 * a modifier-and-key combination such as <Primary><Shift>c.
 */
package org.dordevel.terminal.model

/**
 * Nothing here parses or validates the strings, so malformed or duplicate bindings are kept as
 * given; use copy() to change one binding and keep the rest.
 */
data class ShortcutsConfig(
    val newTab: String = "<Primary>t",
    val closeTab: String = "<Primary>w",
    val closeWindow: String = "<Primary><Shift>w",
    val nextTab: String = "<Primary>period",
    val prevTab: String = "<Primary>comma",
    val splitHorizontal: String = "<Primary><Shift>n",
    val splitVertical: String = "<Primary><Shift>m",
    val closePane: String = "<Primary><Shift>x",
    val focusNextPane: String = "<Alt>bracketright",
    val focusPrevPane: String = "<Alt>bracketleft",
    val toggleSidebar: String = "<Primary>b",
    val search: String = "<Primary><Shift>f",
    val copy: String = "<Primary><Shift>c",
    val paste: String = "<Primary><Shift>v",
    val selectAll: String = "<Primary><Shift>a",
    val zoomIn: String = "<Primary>plus",
    val zoomOut: String = "<Primary>minus",
    val zoomReset: String = "<Primary>0",
)
