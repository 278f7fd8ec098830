/*
 * Draws one message of a thread in a lazy list. The instance holds the thread's messages, view
 * model, state and callbacks, and each call renders the message at an index as a card and a thin
 * divider, routing card actions to the view model or to the reply and forward callbacks.
 */
package com.velrevik.mail.ui.thread

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import com.velrevik.core.model.Email

internal class ThreadEmailItem(
    private val items: List<Email>,
    private val viewModel: ThreadViewModel,
    private val onReply: (to: String, subject: String, threadId: String, inReplyTo: String?) -> Unit,
    private val replySubject: String,
    private val threadId: String,
    private val latest: Email?,
    private val uiState: State<ThreadUiState>,
    private val subject: String,
    private val onForward: (messageId: String) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val state by uiState
        // index must lie within items, otherwise the list lookup throws.
        val mail = items[index]
        // Only the message whose id equals expandedId is shown expanded, so at most one card is
        // open at a time; replies go to the sender, threaded on this message's messageId.
        MessageCard(
            email = mail,
            expanded = state.expandedId == mail.id,
            content = state.bodies[mail.id],
            forceLight = state.forceLight,
            onToggle = { viewModel.toggleExpanded(mail) },
            onReply = { onReply(mail.senderAddress, replySubject, threadId, mail.messageId) },
            onForward = { onForward(mail.id) },
            onDelete = { viewModel.delete(mail) },
            onArchive = { viewModel.archive(mail) },
            onReportSpam = { viewModel.markSpam(mail) },
            onToggleLight = viewModel::toggleForceLight,
            viewModel = viewModel,
        )
        HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
    }
}
