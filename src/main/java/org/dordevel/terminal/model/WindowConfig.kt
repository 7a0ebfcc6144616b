/*
 * Window width, height, maximized and sidebar state, with defaults for each.
 */
package org.dordevel.terminal.model

data class WindowConfig(
    val width: Int = 1200,
    val height: Int = 640,
    val isMaximized: Boolean = false,
    val sidebarVisible: Boolean = false
)
