package com.velrevik.mail.ui.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.velrevik.core.model.Email

// Content of one inbox list item: the email row followed by a thin divider.
internal fun InboxEmailItemContent(
    items: List<Email>, viewModel: InboxViewModel, onOpenThread: (String, String?) -> Unit,
    uiState: State<InboxUiState>
): @Composable LazyItemScope.(Int) -> Unit =
    { index ->
        val e = items[index]
        EmailRow(
            email = e,
            onOpen = { viewModel.markRead(e); onOpenThread(e.threadId ?: e.id, e.accountEmail) },
            onToggleStar = { viewModel.toggleStar(e) },
            showAccountEmail = uiState.value.view is MailView.AllInboxes,
        )
        HorizontalDivider(
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outlineVariant
        )
    }
