/*
 * Draws one horizontally scrolling row of terminal keys and turns each press into output for the
 * caller. ESC, TAB, symbols and arrows pass text to onSendKey, while a symbol pressed with CTRL
 * latched goes to onSendCtrlKey. CTRL and ALT are toggles kept in remembered state that change
 * only how the next symbol press is sent. ModifierKeyButton draws every key and highlights one
 * whose active flag is set.
 */
package org.dordevel.terminal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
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
import org.dordevel.terminal.model.Theme

@Composable
fun ModifierBar(
    theme: Theme,
    onSendKey: (String) -> Unit,
    onSendCtrlKey: (Char) -> Unit,
    modifier: Modifier = Modifier
) {
    // Both flags survive recomposition but reset if the bar leaves composition. Only symbol
    // presses read or clear them, so ESC, TAB and the arrows leave a latched modifier set.
    var ctrl by remember { mutableStateOf(false) }
    var alt by remember { mutableStateOf(false) }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(34.dp)
            .background(theme.sidebarBackground)
            .padding(horizontal = 4.dp, vertical = 2.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ESC
        ModifierKeyButton("ESC", false, theme) { onSendKey("\u001b") }

        // TAB
        ModifierKeyButton("TAB", false, theme) { onSendKey("\t") }

        // CTRL
        ModifierKeyButton("CTRL", ctrl, theme) { ctrl = !ctrl }

        // ALT
        ModifierKeyButton("ALT", alt, theme) { alt = !alt }

        // Common symbols; an active CTRL or ALT applies to the next one only
        val symbols = listOf("|", "~", "/", "-", "_", ";", ":", "$", "&", "<", ">")
        for (sym in symbols) {
            ModifierKeyButton(sym, false, theme) {
                // CTRL is checked first, so with both latched a symbol goes as a control key, only
                // CTRL clears, and ALT stays set for the next symbol. sym.first() is the whole
                // symbol because each entry is one character.
                if (ctrl) {
                    onSendCtrlKey(sym.first())
                    ctrl = false
                } else if (alt) {
                    // ALT is sent as an ESC prefix, so ALT then ~ sends the two characters ESC and
                    // ~.
                    onSendKey("\u001b$sym")
                    alt = false
                } else {
                    onSendKey(sym)
                }
            }
        }

        // Arrow keys at the end
        ModifierKeyButton("▲", false, theme) { onSendKey("\u001b[A") }
        // These are ANSI cursor sequences where A is up, B down, C right and D left, so the left
        // key sends D and the right key sends C.
        ModifierKeyButton("▼", false, theme) { onSendKey("\u001b[B") }
        ModifierKeyButton("◀", false, theme) { onSendKey("\u001b[D") }
        ModifierKeyButton("▶", false, theme) { onSendKey("\u001b[C") }
    }
}

@Composable
private fun ModifierKeyButton(
    text: String,
    active: Boolean,
    theme: Theme,
    onClick: () -> Unit
) {
    // The active background is a fixed color rather than a theme value, so a latched key looks the
    // same in every theme.
    val bg = if (active) Color(0xFF14B8A6) else theme.cardBackground
    val fg = if (active) Color.White else theme.foregroundColor

    Box(
        modifier = Modifier
            .height(28.dp)
            .widthIn(min = 32.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = fg,
            fontSize = 11.sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium
        )
    }
}
