package com.velrevik.mail.ui.thread

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment

// Top bar of the thread screen: back navigation, quick actions and the overflow menu.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ThreadTopAppBar(
    onBack: () -> Unit,
    viewModel: ThreadViewModel,
    overflowOpen: MutableState<Boolean>,
    uiState: State<ThreadUiState>,
    moveDialog: MutableState<Boolean>,
    labelDialog: MutableState<Boolean>,
    snoozeDialog: MutableState<Boolean>,
) {
    TopAppBar(
        title = { Text(text = "") },
        navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } },
        actions = {
            IconButton(onClick = viewModel::markThreadUnread) {
                Icon(Icons.Default.MarkEmailUnread, contentDescription = "Mark thread unread")
            }
            IconButton(onClick = viewModel::deleteThread) {
                Icon(Icons.Default.Delete, contentDescription = "Delete thread")
            }
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { overflowOpen.value = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "More")
                }
                ThreadOverflowMenu(
                    expanded = overflowOpen.value,
                    forceLight = uiState.value.forceLight,
                    onDismiss = { overflowOpen.value = false },
                    onMoveTo = { moveDialog.value = true },
                    onLabelAs = { labelDialog.value = true },
                    onNotImportant = viewModel::markNotImportant,
                    onSnooze = { snoozeDialog.value = true },
                    onMute = viewModel::muteThread,
                    onToggleLight = viewModel::toggleForceLight,
                    onReportSpam = viewModel::reportSpam,
                )
            }
        },
    )
}
