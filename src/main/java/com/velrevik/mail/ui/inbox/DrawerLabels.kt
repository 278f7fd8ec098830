/*
 * Builds the drawer's labels section from a label list, recent ids and an expansion flag that the
 * caller owns and flips through onToggleExpanded. Labels are sorted case-insensitively. When
 * collapsed with more than three labels, at most three recent ones are shown, followed by a toggle
 * row. Every path ends with a create row whose dialog passes a trimmed, non-blank name to
 * onCreate. parseLabelColor turns each label's color string into a Compose Color.
 */
package com.velrevik.mail.ui.inbox

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.velrevik.core.model.MailLabel
import com.velrevik.mail.R

/**
 * Drawer label section: labels sorted alphabetically (case-insensitive). When collapsed and there are
 * more than three labels, up to three recent labels are shown, with a show all / show less toggle.
 */
@Composable
fun DrawerLabels(
    labels: List<MailLabel>,
    recentIds: List<Int>,
    selectedId: Int?,
    expanded: Boolean,
    onToggleExpanded: () -> Unit,
    onSelect: (MailLabel) -> Unit,
    onCreate: (String) -> Unit,
) {
    // With no labels, only the heading and create row are shown, so no toggle can appear.
    if (labels.isEmpty()) {
        DrawerHeading(stringResource(R.string.nav_labels))
        CreateLabelRow(onCreate)
        return
    }
    DrawerHeading(stringResource(R.string.nav_labels))
    val sorted = labels.sortedBy { it.name.lowercase() }
    val visible = if (!expanded && sorted.size > 3) {
        // Recent ids are looked up in recentIds order, and unknown ids drop out. For example,
        // recentIds [9, 4] with only id 4 present shows one label. If none match, the first three
        // alphabetical labels are shown instead.
        recentIds.mapNotNull { id -> sorted.find { it.id == id } }.take(3).ifEmpty { sorted.take(3) }
    } else sorted
    // Nesting indentation applies only when expanded; collapsed rows use depth 0.
    visible.forEach { label ->
        DrawerRow(
            label = label.leafName,
            selected = selectedId != null && selectedId == label.id,
            onClick = { onSelect(label) },
            colorSwatch = parseLabelColor(label.color),
            badge = label.count.takeIf { it > 0 }?.toString(),
            depth = if (expanded) label.depth else 0,
        )
    }
    // With three or fewer labels, collapsing hides nothing, so no toggle is drawn.
    if (sorted.size > 3) {
        DrawerRow(
            if (expanded) stringResource(R.string.action_show_less)
            else stringResource(R.string.action_show_all_count, sorted.size),
            false,
            onToggleExpanded,
        )
    }
    CreateLabelRow(onCreate)
}

@Composable
private fun CreateLabelRow(onCreate: (String) -> Unit) {
    // Text is cleared only on confirm, so cancelling keeps the typed name for the next opening.
    var dialog by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    DrawerRow(stringResource(R.string.labels_create), false, onClick = { dialog = true })
    if (dialog) {
        AlertDialog(
            onDismissRequest = { dialog = false },
            confirmButton = {
                TextButton(onClick = {
                    if (text.isNotBlank()) onCreate(text.trim())
                    dialog = false
                    text = ""
                }) { Text(stringResource(android.R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { dialog = false }) { Text(stringResource(android.R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.labels_create)) },
            text = {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = { Text(stringResource(R.string.labels_create)) },
                    supportingText = { Text("Use / to nest labels") },
                    singleLine = true,
                )
            },
        )
    }
}

/**
 * A null color uses the default hex, and a string that parseColor rejects throws, which
 * runCatching turns into the same fixed color.
 */
fun parseLabelColor(hex: String?): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex ?: "#E0612A")) }
        .getOrElse { Color(0xFFE0612A) }
