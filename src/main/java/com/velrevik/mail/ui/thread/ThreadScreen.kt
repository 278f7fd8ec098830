/*
 * Renders one mail thread: it asks ThreadViewModel to load the thread for threadId, watches its
 * state flow, and shows a skeleton, an error message or a lazy list of messages. Flags for the
 * overflow menu and for the move, label and snooze dialogs live in remembered MutableState objects
 * that ThreadTopAppBar sets and the dialogs here clear. Both reply and forward leave the screen
 * through onReply, and forward first hands the body text to DraftPrefill. Notices from the view
 * model are shown as snackbars and then cleared.
 */
package com.velrevik.mail.ui.thread

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velrevik.core.designsystem.components.FullScreenMessage
import com.velrevik.core.designsystem.components.SkeletonThread
import com.velrevik.mail.R
import com.velrevik.mail.data.DraftPrefill

/**
 * Shows a conversation as a collapsible message stack and offers the reply / forward actions.
 * The top bar is ThreadTopAppBar: back, mark unread, delete and the thread's overflow menu.
 * Reply opens the editor addressed to the thread's latest sender; Forward fills its body with
 * the open message and lets you type a recipient.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThreadScreen(
    threadId: String,
    account: String?,
    onBack: () -> Unit,
    onReply: (to: String, subject: String, threadId: String, inReplyTo: String?) -> Unit,
    viewModel: ThreadViewModel = viewModel(),
) {
    // The State object is kept as well as its value because ThreadTopAppBar and ThreadEmailItem
    // take the State itself.
    val uiState = viewModel.state.collectAsState()
    val state by uiState
    val snackbar = remember { SnackbarHostState() }
    // These are passed down as MutableState rather than as Booleans, so the top bar can open a
    // menu or dialog and the dialogs below can close it without extra callbacks.
    val menuExpanded = remember { mutableStateOf(false) }
    val moveDialog = remember { mutableStateOf(false) }
    val labelDialog = remember { mutableStateOf(false) }
    val snoozeDialog = remember { mutableStateOf(false) }

    // Keyed only on threadId, so a new thread reloads, but a change of account alone does not
    // restart the load.
    LaunchedEffect(threadId) { viewModel.load(threadId, account) }
    // Reruns whenever closed changes and navigates back only when it becomes true.
    LaunchedEffect(state.closed) { if (state.closed) onBack() }
    val context = LocalContext.current
    // Keyed on both fields, so the same resource with a new argument still shows. showSnackbar
    // suspends until the snackbar goes away, so clearNotice runs after that. Clearing restarts the
    // effect with a null notice, which returns at once.
    LaunchedEffect(state.notice, state.noticeArg) {
        val res = state.notice ?: return@LaunchedEffect
        val arg = state.noticeArg
        snackbar.showSnackbar(if (arg == null) context.getString(res) else context.getString(res, arg))
        viewModel.clearNotice()
    }

    // The subject comes from the first message. A blank subject becomes the no_subject string, and
    // an empty message list gives "".
    val subject = state.messages.firstOrNull()?.subject
        ?.let { if (it.isBlank()) stringResource(R.string.no_subject) else it } ?: ""
    val latest = state.messages.lastOrNull()
    // The prefix check ignores case, so "RE: Lunch" stays as it is and "Lunch" becomes "Re:
    // Lunch". An empty subject gives "Re: ".
    val replySubject = if (subject.startsWith("Re:", true)) subject else "Re: $subject"

    // Prefills the draft with the given message's body (or the latest one) and opens the editor without a recipient.
    fun forward(messageId: String?) {
        // An explicit id wins, then the latest message's id. With neither, forward does nothing.
        val id = messageId ?: latest?.id ?: return
        val body = state.bodies[id]
        // Plain text is used first. Otherwise each HTML tag is replaced by a space, so "<p>Hi</p>"
        // gives " Hi ", and entities are left as they are. A body that is not loaded gives an
        // empty text.
        val text = body?.text ?: body?.html?.replace(Regex("<[^>]+>"), " ") ?: ""
        DraftPrefill.put(text)
        // Opens the editor with an empty recipient and a null inReplyTo. "Fwd: " is added unless
        // the subject already starts with it, ignoring case.
        onReply("", if (subject.startsWith("Fwd:", true)) subject else "Fwd: $subject", threadId, null)
    }

    // Each dialog is composed only while its flag is set, and its action goes straight to the view
    // model.
    if (moveDialog.value) {
        MoveToDialog(
            onDismiss = { moveDialog.value = false },
            onMove = viewModel::moveThread,
        )
    }
    if (labelDialog.value) {
        LabelAsDialog(
            labels = state.labels,
            onDismiss = { labelDialog.value = false },
            onApply = viewModel::applyLabel,
        )
    }
    if (snoozeDialog.value) {
        SnoozeDialog(
            onDismiss = { snoozeDialog.value = false },
            onSnooze = viewModel::snooze,
        )
    }

    Scaffold(
        topBar = {
            ThreadTopAppBar(
                onBack = onBack,
                viewModel = viewModel,
                overflowOpen = menuExpanded,
                uiState = uiState,
                moveDialog = moveDialog,
                labelDialog = labelDialog,
                snoozeDialog = snoozeDialog,
            )
        },
        bottomBar = {
            if (latest != null) {
                // The bar appears only once there is a latest message, so Reply always has a
                // sender to address.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Reply goes to the latest sender and passes that message's messageId as
                    // inReplyTo.
                    OutlinedButton(
                        onClick = { onReply(latest.senderAddress, replySubject, threadId, latest.messageId) },
                        modifier = Modifier.weight(1f),
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Reply, contentDescription = null)
                        Text(stringResource(R.string.action_reply), modifier = Modifier.padding(start = 4.dp))
                    }
                    OutlinedButton(
                        onClick = { forward(null) },
                        modifier = Modifier.weight(1f),
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Forward, contentDescription = null)
                        Text(stringResource(R.string.action_forward), modifier = Modifier.padding(start = 4.dp))
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        when {
            // Loading is checked before error, so a reload shows the skeleton even while an old
            // error is still set.
            state.loading -> SkeletonThread(Modifier.padding(padding))
            state.error != null -> FullScreenMessage(
                title = stringResource(R.string.err_load_thread),
                body = state.error,
                modifier = Modifier.padding(padding),
            )
            else -> LazyColumn(Modifier.padding(padding)) {
                item(key = "subject") {
                    Text(
                        text = subject,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(16.dp),
                    )
                }
                // One row renderer is built per list pass and shared by every row, which invokes
                // it with its item scope and index. Its trailing lambda lets a row forward one
                // specific message.
                val item = ThreadEmailItem(state.messages, viewModel, onReply, replySubject, threadId, latest, uiState, subject) { forward(it) }
                // Message ids are the row keys. LazyColumn rejects duplicate keys, so ids must be
                // unique and must not equal "subject".
                items(state.messages.size, key = { state.messages[it].id }) { i -> item(this, i) }
            }
        }
    }
}
