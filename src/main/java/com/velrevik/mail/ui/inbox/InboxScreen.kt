/*
 * Draws the inbox inside a modal navigation drawer and lays an account panel over it when a flag
 * is set. The view model's state flow is collected once and read by both the drawer and
 * InboxScreenContent. Picking a drawer entry closes the drawer, records label picks in
 * RecentLabels and then calls model.select. The flag showAccountPanel is passed to
 * InboxScreenContent with the drawer state and scope.
 */
package com.velrevik.mail.ui.inbox

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velrevik.core.accountpanel.AccountPanel
import com.velrevik.core.accountpanel.SyncAccountLanguage
import com.velrevik.core.auth.VelrevikAccountManager
import com.velrevik.mail.data.AccountSessions
import com.velrevik.mail.data.MailSession
import com.velrevik.mail.data.RecentLabels
import kotlinx.coroutines.launch

@Composable
fun InboxScreen(
    onOpenThread: (threadId: String, account: String?) -> Unit,
    onCompose: () -> Unit,
    onSwitchAccount: (email: String) -> Unit,
    onAddAccount: () -> Unit,
    onManageAccounts: () -> Unit,
    // Keyed by the active account so each mailbox gets its own model.
    model: InboxViewModel = viewModel(key = MailSession.accountEmail ?: "inbox"),
) {
    val context = LocalContext.current
    SyncAccountLanguage(MailSession.accountEmail)

    // collectAsState recomposes the screen on each new state, so the drawer and content always
    // read the latest value.
    val uiState = model.state.collectAsState()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // remember keeps the flag across recompositions but not across configuration changes.
    val showAccountPanel = remember { mutableStateOf(false) }
    val userAvatarUrl =
        remember(MailSession.accountEmail) {
            VelrevikAccountManager(context)
                .let { mgr ->
                    MailSession.accountEmail?.let { email ->
                        mgr.accountByEmail(email)?.let { mgr.userFor(it)?.resolvedAvatarUrl }
                    }
                }
        }

    Box {
        ModalNavigationDrawer(
            drawerState = drawerState,
        drawerContent = {
            val s = uiState.value
            VelrevikDrawer(
                view = s.view,
                counts = s.counts,
                labels = s.labels,
                recentLabelIds = RecentLabels.load(context),
                accountCount = AccountSessions.emails().size,
                onSelect = { selected ->
                    scope.launch { drawerState.close() }
                    if (selected is MailView.Label) {
                        // Only label picks are recorded; folder views are not.
                        RecentLabels.record(context, selected.id)
                    }
                    model.select(selected)
                },
                onCreateLabel = { name ->
                    model.createLabel(name) { }
                },
            )
        },
    ) {
        InboxScreenContent(userAvatarUrl, scope, drawerState, model, uiState, showAccountPanel, onCompose, onOpenThread)
    }

    // Drawn after the drawer inside the Box, so the panel covers it.
    if (showAccountPanel.value) {
        AccountPanel(
            currentEmail = MailSession.accountEmail,
            onDismiss = { showAccountPanel.value = false },
            onAccountSelect = { email ->
                showAccountPanel.value = false
                onSwitchAccount(email)
            },
            onAddAccount = {
                showAccountPanel.value = false
                onAddAccount()
            },
            onManageAccounts = { onManageAccounts() },
        )
    }
    } // Box
}
