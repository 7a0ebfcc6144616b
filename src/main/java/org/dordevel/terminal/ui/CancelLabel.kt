/*
 * Supplies the Cancel text for a Row, coloured with the theme's foreground colour.
 */
package org.dordevel.terminal.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.dordevel.terminal.model.Theme

class CancelLabel(private val theme: Theme) {
    @Composable
    fun RowScope.Content() {
        Text("Cancel", color = theme.foregroundColor)
    }
}
