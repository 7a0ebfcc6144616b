/*
 * Draws the search row: a query field that searches as it changes, case and regex toggles that
 * search again with the new flag, and previous, next and close buttons.
 */
package org.dordevel.terminal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dordevel.terminal.model.Theme

/**
 * Only the query text and the two flags live here; matching, stepping between matches and closing
 * are left to the callbacks. onSearch always receives all three current values together.
 */
@Composable
fun SearchBar(
    theme: Theme,
    onSearch: (String, Boolean, Boolean) -> Unit,
    onFindNext: () -> Unit,
    onFindPrevious: () -> Unit,
    onClose: () -> Unit,
) {
    // remember keeps the query and flags across recompositions, but they start again as empty and
    // off whenever SearchBar leaves the composition and returns.
    var query by remember { mutableStateOf("") }
    var caseSensitive by remember { mutableStateOf(false) }
    var regex by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(theme.sidebarBackground)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Every edit, including one that empties the field, calls onSearch with the new text
        // straight away.
        OutlinedTextField(
            value = query,
            onValueChange = {
                query = it
                onSearch(it, caseSensitive, regex)
            },
            modifier = Modifier.weight(1f),
            singleLine = true,
            placeholder = { Text("Search") },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = theme.foregroundColor,
                unfocusedTextColor = theme.foregroundColor
            )
        )
        // The flag is flipped before onSearch runs, so the call carries the new value; for
        // example, turning case on with query "foo" sends ("foo", true, regex).
        SearchToggle("Aa", caseSensitive, theme) {
            caseSensitive = !caseSensitive
            onSearch(query, caseSensitive, regex)
        }
        SearchToggle(".*", regex, theme) {
            regex = !regex
            onSearch(query, caseSensitive, regex)
        }
        // Previous and next take no arguments; the bar passes them neither the query nor a
        // position.
        HeaderIconButton(Icons.Default.KeyboardArrowUp, "Previous match", theme, onFindPrevious)
        HeaderIconButton(Icons.Default.KeyboardArrowDown, "Next match", theme, onFindNext)
        HeaderIconButton(Icons.Default.Close, "Close search", theme, onClose)
    }
}

/**
 * An on/off pill that only shows its state and reports clicks; SearchBar owns the flag itself.
 */
@Composable
private fun SearchToggle(label: String, active: Boolean, theme: Theme, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(if (active) Color(0xFF14B8A6) else theme.cardBackground)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp)
    ) {
        // Shows a white label on the teal fill when active, and the theme foreground on the card
        // background otherwise.
        Text(label, color = if (active) Color.White else theme.foregroundColor, fontSize = 11.sp)
    }
}
