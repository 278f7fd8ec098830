/*
 * Renders one message inside a thread as a collapsible card, driven by the caller's expanded flag
 * and content. The header row toggles through onToggle. When expanded, the card adds a reply
 * button and an overflow menu whose open state lives in this card. It then shows a SkeletonBlock
 * until content arrives and a MessageBody after that, followed by an action row. Thread-level
 * actions go out through the callbacks, while star, mark unread from here and block go straight to
 * ThreadViewModel, keyed by this email's id or sender address.
 */
package com.velrevik.mail.ui.thread

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velrevik.core.designsystem.components.SkeletonBlock
import com.velrevik.core.model.Email
import com.velrevik.core.model.EmailContent
import com.velrevik.mail.R
import com.velrevik.mail.ui.inbox.formatRowDate

/**
 * One message of a thread: sender, date and snippet; a tap on the header opens or closes it.
 * Open, it shows reply and the message's overflow menu, the body (a skeleton until it arrives),
 * then forward, delete, done and the light-mode toggle.
 */
@Composable
internal fun MessageCard(
    email: Email,
    expanded: Boolean,
    content: EmailContent?,
    forceLight: Boolean,
    onToggle: () -> Unit,
    onReply: () -> Unit,
    onForward: () -> Unit,
    onDelete: () -> Unit,
    onArchive: () -> Unit,
    onReportSpam: () -> Unit,
    onToggleLight: () -> Unit,
    viewModel: ThreadViewModel,
) {
    // The menu's visibility is remembered per card, so only this card's menu opens.
    var menuOpen by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        // The whole header row is the toggle target, while the trailing icon buttons handle their
        // own clicks.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle)
                .padding(start = 16.dp, end = 4.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column the width left after the expanded icons, so a long
            // sender ellipsizes instead of pushing the buttons out of view.
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This inner weight gives the sender whatever width the date leaves, so the
                    // name is the part that gets cut.
                    Text(
                        text = email.senderLabel,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // formatRowDate is the inbox list's formatter, so the list and the thread show
                    // dates in the same form.
                    Text(
                        text = formatRowDate(email.date),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.outline,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
                // Closed, the snippet stands in for the body.
                if (!expanded) {
                    Text(
                        text = email.snippet,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.outline,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Reply and the menu appear only when expanded, so a collapsed card's header is a
            // single tap target.
            if (expanded) {
                IconButton(onClick = onReply) {
                    Icon(Icons.AutoMirrored.Filled.Reply, contentDescription = stringResource(R.string.action_reply))
                }
                Box {
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.action_more))
                    }
                    // Star, unread from here and block are handled here through viewModel, using
                    // this email's id or sender address. Forward and spam reuse the card's own
                    // callbacks.
                    MessageOverflowMenu(
                        expanded = menuOpen,
                        senderEmail = email.senderAddress,
                        onDismiss = { menuOpen = false },
                        onForward = onForward,
                        onStar = { viewModel.toggleMessageStar(email.id) },
                        onUnreadFromHere = { viewModel.markUnreadFrom(email.id) },
                        onBlock = { viewModel.blockSender(email.senderAddress) },
                        onReportSpam = onReportSpam,
                    )
                }
            }
        }
        if (expanded) {
            // content stays null until the body is loaded. Until then, the skeleton reserves 140dp
            // so the expanded card has height.
            if (content == null) {
                SkeletonBlock(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .height(140.dp),
                )
            } else {
                // forceLight is handed on to the body unchanged.
                MessageBody(content, forceLight)
            }
            // The action row shows even while the skeleton is up, so a message can be forwarded,
            // deleted or archived before its body arrives.
            Row(
                modifier = Modifier.padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onForward) {
                    Icon(Icons.AutoMirrored.Filled.Forward, contentDescription = stringResource(R.string.action_forward))
                }
                IconButton(onClick = onDelete) {
                    Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.action_delete))
                }
                IconButton(onClick = onArchive) {
                    Icon(Icons.Default.Done, contentDescription = stringResource(R.string.action_done))
                }
                // The spacer pushes the light-mode button to the end of the row.
                Spacer(Modifier.weight(1f))
                // The label offers the opposite of the current mode, like the thread's menu.
                TextButton(onClick = onToggleLight) {
                    Text(stringResource(if (forceLight) R.string.thread_view_dark else R.string.thread_view_light))
                }
            }
        }
    }
}
