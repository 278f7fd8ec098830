/*
 * Lays out the inbox list screen from an InboxViewModel and its InboxUiState. The top bar and the
 * floating button come from InboxSearchBarContent and InboxFabContent, which receive the shared
 * scope, drawer state and accounts-panel flag. The body reads state.value on each recomposition
 * and picks one of four views. Both refresh paths, the pull gesture and the error view's retry,
 * call back into model.refresh.
 */
package com.velrevik.mail.ui.inbox

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.velrevik.core.designsystem.components.FullScreenLoading
import com.velrevik.core.designsystem.components.FullScreenMessage
import com.velrevik.mail.R
import kotlinx.coroutines.CoroutineScope

/**
 * The list screen inside the drawer: the search bar on top, the compose button, and the list or
 * its loading, error or empty state. Pulling the list down refreshes it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InboxScreenContent(
    avatarUrl: String?,
    scope: CoroutineScope,
    drawer: DrawerState,
    model: InboxViewModel,
    state: State<InboxUiState>,
    accountsOpen: MutableState<Boolean>,
    onCompose: () -> Unit,
    onOpenThread: (String, String?) -> Unit,
) {
    Scaffold(
        topBar = InboxSearchBarContent(avatarUrl, scope, drawer, model, state, accountsOpen),
        floatingActionButton = InboxFabContent(onCompose),
    ) { padding ->
        val s = state.value
        // The spinner follows s.refreshing. A pull calls refresh with pullGesture = true, while
        // the error view's retry uses the default argument.
        PullToRefreshBox(
            isRefreshing = s.refreshing,
            onRefresh = { model.refresh(pullGesture = true) },
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) {
            // The branch order sets priority: loading hides an error, and an error hides an empty
            // list, so a failed load does not show as an empty inbox.
            when {
                s.loading -> FullScreenLoading()
                s.error != null -> FullScreenMessage(
                    title = stringResource(R.string.err_load_mail),
                    actionLabel = stringResource(R.string.action_retry),
                    onAction = { model.refresh() },
                )
                s.emails.isEmpty() -> FullScreenMessage(title = stringResource(R.string.empty_no_mail))
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // The list is captured once so that the key lookup, the content-type lookup
                    // and the row content all index the same list.
                    val emails = s.emails
                    // Rows of two accounts may share an id in All inboxes, so the key holds both.
                    items(
                        count = emails.size,
                        key = InboxItemKeyLookup({ "${it.accountEmail}/${it.id}" }, emails),
                        contentType = InboxItemTypeLookup(InboxItemDefaultContentType, emails),
                        itemContent = InboxEmailItemContent(emails, model, onOpenThread, state),
                    )
                }
            }
        }
    }
}
