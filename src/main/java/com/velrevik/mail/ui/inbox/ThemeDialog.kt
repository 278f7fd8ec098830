/*
 * Shows a radio list inside an AlertDialog, with one row per ThemeMode entry. The current choice
 * is read from ThemePreference.mode during composition. Tapping a row writes that mode through
 * ThemePreference.set and then dismisses the dialog. The only button is Cancel, which dismisses
 * without a change.
 */
package com.velrevik.mail.ui.inbox

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.velrevik.mail.R
import com.velrevik.mail.data.ThemeMode
import com.velrevik.mail.data.ThemePreference

/** System, Light or Dark; a choice is saved through [ThemePreference] and closes the dialog. */
@Composable
fun ThemeDialog(onDismiss: () -> Unit) {
    // The context is captured during composition because selectable's click lambda is not
    // composable and cannot read LocalContext itself.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.theme_title)) },
        text = {
            Column {
                // Rows follow the enum's declaration order. Adding a ThemeMode adds a row, and the
                // when below then fails to compile until the new mode has a label.
                ThemeMode.entries.forEach { mode ->
                    val selected = ThemePreference.mode == mode
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(selected, role = Role.RadioButton) {
                                // The mode is saved first, and the dialog is closed only after the
                                // write call returns.
                                ThemePreference.set(context, mode)
                                onDismiss()
                            }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null so the whole row, marked with Role.RadioButton, is the
                        // single click target and accessibility node.
                        RadioButton(selected = selected, onClick = null)
                        Text(
                            stringResource(
                                when (mode) {
                                    ThemeMode.SYSTEM -> R.string.theme_system
                                    ThemeMode.LIGHT -> R.string.theme_light
                                    ThemeMode.DARK -> R.string.theme_dark
                                },
                            ),
                            modifier = Modifier.padding(start = 12.dp),
                        )
                    }
                }
            }
        },
    )
}
