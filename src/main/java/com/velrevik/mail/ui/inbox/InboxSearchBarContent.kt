package com.velrevik.mail.ui.inbox

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velrevik.mail.data.MailSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * State is read inside the returned lambda, so a change to stateDelegate recomposes only where the
 * lambda is invoked. drawer.open() suspends, hence the launch in scope. A missing account email
 * shows as "?".
 */
@Composable
internal fun InboxSearchBarContent(
    avatarUrl: String?,
    scope: CoroutineScope,
    drawer: DrawerState,
    viewModel: InboxViewModel,
    stateDelegate: State<InboxUiState>,
    accountsOpenDelegate: MutableState<Boolean>
): @Composable () -> Unit = {
    val headerTitle = stateDelegate.value.view.title()
    val searchActive = stateDelegate.value.searchActive
    val searchQuery = stateDelegate.value.searchQuery
    val accountEmail = MailSession.accountEmail ?: "?"
    val onMenuClick: () -> Unit = { scope.launch { drawer.open() } }
    val onAccountsClick: () -> Unit = { accountsOpenDelegate.value = true }
    val onSearchActivate: () -> Unit = { viewModel.setSearchActive(true) }
    val onSearchQuery = viewModel::onSearchQuery
    val onSearchClose: () -> Unit = { viewModel.setSearchActive(false) }

    InboxSearchBar(
        headerTitle, searchActive, searchQuery, accountEmail, avatarUrl,
        onMenuClick, onAccountsClick, onSearchActivate, onSearchQuery, onSearchClose,
    )
}
