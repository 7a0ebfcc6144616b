/*
 * Shows a listed theme's display name in a fixed teal and bold when its name equals the current
 * theme's name, otherwise in the current theme's foreground colour at normal weight.
 */
package org.dordevel.terminal.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import org.dordevel.terminal.model.Theme

class ThemeNameText(
    private val listedTheme: Theme,
    private val theme: Theme
) {
    @Composable
    fun Content() {
        Text(
            text = listedTheme.displayName,
            color = if (listedTheme.name == theme.name) Color(0xFF14B8A6) else theme.foregroundColor,
            fontWeight = if (listedTheme.name == theme.name) FontWeight.Bold else FontWeight.Normal
        )
    }
}
