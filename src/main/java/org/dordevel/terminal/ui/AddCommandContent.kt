/*
 * Draws an Add button that saves a command from two shared text states, then clears them and
 * closes the dialog through the shared Boolean state.
 */
package org.dordevel.terminal.ui

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

class AddCommandContent(
    private val onAddSavedCommand: (String, String) -> Unit,
    private val newCmdString: MutableState<String>,
    private val newCmdName: MutableState<String>,
    private val showAddCmdDialog: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Button(
            onClick = {
                if (newCmdString.value.isNotBlank()) {
                    onAddSavedCommand(newCmdName.value.trim(), newCmdString.value.trim())
                    newCmdName.value = ""
                    newCmdString.value = ""
                    showAddCmdDialog.value = false
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF14B8A6))
        ) {
            Text("Add")
        }
    }
}
