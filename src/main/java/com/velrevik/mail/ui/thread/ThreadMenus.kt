/*
 * Builds the thread screen's overflow menus and its move, label and snooze picker dialogs as
 * stateless composables. The caller decides what is shown: the expanded flag for menus, and
 * whether a dialog is composed at all. Choices go back only through callbacks. Every menu item and
 * dialog row calls onDismiss before its action callback, so the caller can clear its open-state
 * flag before the action runs. Cancel buttons and outside taps call onDismiss alone.
 */
package com.velrevik.mail.ui.thread

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.velrevik.core.model.MailLabel
import com.velrevik.mail.R

/** Per-message overflow menu. Every item dismisses the menu before running its action. */
@Composable
fun MessageOverflowMenu(
    expanded: Boolean,
    senderEmail: String,
    onDismiss: () -> Unit,
    onForward: () -> Unit,
    onStar: () -> Unit,
    onUnreadFromHere: () -> Unit,
    onBlock: () -> Unit,
    onReportSpam: () -> Unit,
) {
    // The menu is drawn only while expanded is true. A tap outside or the back gesture reaches the
    // caller through onDismissRequest, with no action run.
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.action_forward)) },
            onClick = { onDismiss(); onForward() },
        )
        DropdownMenuItem(
            text = { Text(stringResource(R.string.action_star)) },
            onClick = { onDismiss(); onStar() },
        )
        DropdownMenuItem(
            text = { Text(stringResource(R.string.action_mark_unread_here)) },
            onClick = { onDismiss(); onUnreadFromHere() },
        )
        // senderEmail is passed as a format argument to the string resource, so the item's text
        // names the address that onBlock targets.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.action_block_sender, senderEmail)) },
            onClick = { onDismiss(); onBlock() },
        )
        DropdownMenuItem(
            text = { Text(stringResource(R.string.action_report_spam)) },
            onClick = { onDismiss(); onReportSpam() },
        )
    }
}

/** Overflow menu for the whole thread. Every item dismisses the menu before running its action. */
@Composable
fun ThreadOverflowMenu(
    expanded: Boolean,
    forceLight: Boolean,
    onDismiss: () -> Unit,
    onMoveTo: () -> Unit,
    onLabelAs: () -> Unit,
    onNotImportant: () -> Unit,
    onSnooze: () -> Unit,
    onMute: () -> Unit,
    onToggleLight: () -> Unit,
    onReportSpam: () -> Unit,
) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.action_move_to)) },
            onClick = { onDismiss(); onMoveTo() },
        )
        DropdownMenuItem(
            text = { Text(stringResource(R.string.action_label_as)) },
            onClick = { onDismiss(); onLabelAs() },
        )
        DropdownMenuItem(
            text = { Text(stringResource(R.string.action_not_important)) },
            onClick = { onDismiss(); onNotImportant() },
        )
        DropdownMenuItem(
            text = { Text(stringResource(R.string.action_snooze)) },
            onClick = { onDismiss(); onSnooze() },
        )
        DropdownMenuItem(
            text = { Text(stringResource(R.string.action_mute)) },
            onClick = { onDismiss(); onMute() },
        )
        // The label shows the mode the toggle would switch to: with forceLight true it offers the
        // dark view, otherwise the light one. The caller must flip forceLight in onToggleLight for
        // the text to change the next time the menu opens.
        DropdownMenuItem(
            text = {
                Text(
                    if (forceLight) stringResource(R.string.thread_view_dark)
                    else stringResource(R.string.thread_view_light),
                )
            },
            onClick = { onDismiss(); onToggleLight() },
        )
        DropdownMenuItem(
            text = { Text(stringResource(R.string.action_report_spam)) },
            onClick = { onDismiss(); onReportSpam() },
        )
    }
}

// ---------- Move-to / Label-as dialogs ----------

private val MOVE_TARGETS = listOf(
    "inbox" to R.string.folder_inbox,
    "spam" to R.string.folder_spam,
    "trash" to R.string.folder_trash,
)

/**
 * No real confirm action exists: the confirm slot holds only a cancel button that dismisses. A
 * folder is chosen by tapping its row.
 */
@Composable
fun MoveToDialog(onDismiss: () -> Unit, onMove: (folderId: String) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.action_cancel)) } },
        title = { Text(stringResource(R.string.action_move_to)) },
        text = {
            Column {
                // Each MOVE_TARGETS pair holds the folder id passed to onMove and the string
                // resource shown. Rows follow list order, so tapping the second row calls
                // onMove("spam").
                for ((id, res) in MOVE_TARGETS) {
                    // stringResource is a composable call, so each name is resolved inside the
                    // composition on every pass rather than stored in MOVE_TARGETS.
                    val name = stringResource(res)
                    Text(
                        name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onDismiss(); onMove(id) }
                            .padding(vertical = 12.dp),
                    )
                }
            }
        },
    )
}

@Composable
fun LabelAsDialog(labels: List<MailLabel>, onDismiss: () -> Unit, onApply: (MailLabel) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.action_cancel)) } },
        title = { Text(stringResource(R.string.action_label_as)) },
        text = {
            Column {
                // With an empty list, only this placeholder appears and the loop below draws
                // nothing. With any labels present, the placeholder is skipped.
                if (labels.isEmpty()) Text(stringResource(R.string.empty_no_labels))
                // A sorted copy is made on each recomposition, and the caller's list is left
                // unchanged. sortedBy is stable and compares names by character code, so "Zeta"
                // sorts before "alpha", and equal names keep their input order. onApply receives
                // the same MailLabel object that was passed in.
                for (l in labels.sortedBy { it.name }) {
                    Text(
                        l.name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onDismiss(); onApply(l) }
                            .padding(vertical = 12.dp),
                    )
                }
            }
        },
    )
}

// ---------- Snooze ----------

@Composable
fun SnoozeDialog(onDismiss: () -> Unit, onSnooze: (SnoozeOption) -> Unit) {
    // Works like the other dialogs: the cancel button only dismisses, and a snooze is chosen by
    // tapping a row.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.action_cancel)) } },
        title = { Text(stringResource(R.string.action_snooze_until)) },
        text = {
            Column {
                // Rows follow the declaration order of SnoozeOption, so a new entry appears here
                // without changing this dialog.
                for (opt in SnoozeOption.entries) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onDismiss(); onSnooze(opt) }
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each option supplies its own labelRes. The row, not the text, carries
                        // the click and padding, so the full-width area is tappable.
                        Text(stringResource(opt.labelRes))
                    }
                }
            }
        },
    )
}
