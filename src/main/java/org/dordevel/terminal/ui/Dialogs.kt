/*
 * Two themed Compose dialogs for the terminal UI: a pane context menu and a confirm-before-closing
 * alert. The menu is a fixed column of rows, each built by ContextMenuItem, and every row runs its
 * own callback and then onDismissRequest, so the caller only has to clear its show-menu state in
 * that one handler. The alert instead leaves closing to the caller: confirming calls onConfirm
 * alone, while Cancel and outside taps go through onDismissRequest. Colors come from Theme, except
 * a fixed red used for destructive actions in both dialogs.
 */
package org.dordevel.terminal.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.HorizontalSplit
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.VerticalSplit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import org.dordevel.terminal.model.Theme

/**
 * Shows as a modal Dialog rather than a dropdown, so it is centered instead of anchored at the
 * pointer; the caller decides when it is composed.
 */
@Composable
fun ContextMenuDialog(
    theme: Theme,
    onCopy: () -> Unit,
    onPaste: () -> Unit,
    onSelectAll: () -> Unit,
    onSplitHorizontal: () -> Unit,
    onSplitVertical: () -> Unit,
    onClosePane: () -> Unit,
    onDismissRequest: () -> Unit,
) {
    // Back presses and taps outside the surface reach onDismissRequest directly, without running
    // any action.
    Dialog(onDismissRequest = onDismissRequest) {
        // The border takes the same 8dp rounded shape as the Surface so the outline follows the
        // corners instead of drawing a square frame.
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = theme.backgroundColor,
            modifier = Modifier
                .width(260.dp)
                .border(1.dp, theme.borderColor, RoundedCornerShape(8.dp)),
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                ContextMenuItem(Icons.Default.ContentCopy, "Copy", "Ctrl+Shift+C", theme = theme) {
                    // The action runs first, while the menu is still composed, and dismissal
                    // follows; both run inside the same click handler.
                    onCopy(); onDismissRequest()
                }
                ContextMenuItem(Icons.Default.ContentPaste, "Paste", "Ctrl+Shift+V", theme = theme) {
                    onPaste(); onDismissRequest()
                }
                ContextMenuItem(Icons.Default.SelectAll, "Select All", "Ctrl+Shift+A", theme = theme) {
                    onSelectAll(); onDismissRequest()
                }
                // Dividers split the rows into groups: clipboard actions, splits, then the
                // destructive close.
                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = theme.borderColor)
                ContextMenuItem(Icons.Default.VerticalSplit, "Split Horizontal", "Ctrl+Shift+N", theme = theme) {
                    onSplitHorizontal(); onDismissRequest()
                }
                ContextMenuItem(Icons.Default.HorizontalSplit, "Split Vertical", "Ctrl+Shift+M", theme = theme) {
                    onSplitVertical(); onDismissRequest()
                }
                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = theme.borderColor)
                // danger makes this row's icon and label red.
                ContextMenuItem(Icons.Default.Close, "Close Pane", "Ctrl+Shift+X", danger = true, theme = theme) {
                    onClosePane(); onDismissRequest()
                }
            }
        }
    }
}

/**
 * One clickable menu row of a fixed 34dp height; the whole row, padding included, is the click
 * target.
 */
@Composable
private fun ContextMenuItem(
    icon: ImageVector,
    label: String,
    shortcut: String,
    danger: Boolean = false,
    theme: Theme,
    onClick: () -> Unit,
) {
    // The danger red is a literal, so it stays the same whatever the theme supplies.
    val color = if (danger) Color(0xFFE67E80) else theme.foregroundColor
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label doubles as the icon's content description, so screen readers read the row's
        // text.
        Icon(imageVector = icon, contentDescription = label, modifier = Modifier.size(16.dp), tint = color)
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the label all leftover width, pushing the shortcut hint to the right
        // edge; a long label is squeezed rather than the hint.
        Text(text = label, color = color, fontSize = 13.sp, modifier = Modifier.weight(1f))
        // The shortcut is display text only; this row binds no keys.
        Text(text = shortcut, color = theme.foregroundColor.copy(alpha = 0.5f), fontSize = 10.sp)
    }
}

/**
 * The three text parameters default to quit-app wording, so callers can reuse the dialog for other
 * confirmations by overriding them.
 */
@Composable
fun CloseConfirmAlertDialog(
    heading: String = "Quit DordeVel?",
    body: String = "A background process is still active. Closing DordeVel will terminate it.",
    confirmLabel: String = "Close",
    theme: Theme,
    onConfirm: () -> Unit,
    onDismissRequest: () -> Unit,
) {
    // Pressing the confirm button calls only onConfirm; if the caller does not also stop composing
    // this dialog, it stays on screen.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text(heading, color = theme.foregroundColor, fontSize = 16.sp, fontWeight = FontWeight.Bold) },
        text = { Text(body, color = theme.foregroundColor.copy(alpha = 0.85f), fontSize = 13.sp) },
        confirmButton = {
            Button(
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE67E80)),
                onClick = onConfirm,
            ) { Text(confirmLabel, color = Color.White) }
        },
        dismissButton = {
            TextButton(onClick = onDismissRequest) { Text("Cancel", color = theme.foregroundColor) }
        },
        containerColor = theme.backgroundColor,
        shape = RoundedCornerShape(8.dp),
    )
}
