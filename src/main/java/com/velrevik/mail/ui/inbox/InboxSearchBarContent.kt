package com.velrevik.mail.ui.inbox

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velrevik.mail.data.MailSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * State is read inside the returned lambda, so a change to uiState recomposes only where the
 * lambda is invoked. drawer.open() suspends, hence the launch in scope. A missing account email
 * shows as "?".
 */
@Composable
internal fun InboxSearchBarContent(
    avatarUrl: String?,
    scope: CoroutineScope,
    drawer: DrawerState,
    viewModel: InboxViewModel,
    uiState: State<InboxUiState>,
    accountsOpen: MutableState<Boolean>
): @Composable () -> Unit = {
    InboxSearchBar(
        title = uiState.value.view.title(),
        searchActive = uiState.value.searchActive,
        searchQuery = uiState.value.searchQuery,
        accountEmail = MailSession.accountEmail ?: "?",
        avatarUrl = avatarUrl,
        onMenuClick = { scope.launch { drawer.open() } },
        onAccountsClick = { accountsOpen.value = true },
        onSearchActivate = { viewModel.setSearchActive(true) },
        onSearchQuery = viewModel::onSearchQuery,
        onSearchClose = { viewModel.setSearchActive(false) },
    )
}
