/*
 * Keeps the inbox screen's state in one StateFlow and fills it from the mail APIs. Init loads the
 * current view and the labels, select switches views and reloads, and while search is active the
 * list holds debounced query results instead. Loads and searches each keep one job that the next
 * call cancels, so only the latest request writes emails or errors. Star and read changes update
 * the local list first and are then sent to the account that owns the email.
 */
package com.velrevik.mail.ui.inbox

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velrevik.core.model.Email
import com.velrevik.core.network.ApiException
import com.velrevik.mail.data.AccountSessions
import com.velrevik.mail.data.MailSession
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class InboxViewModel : ViewModel() {

    private val _state = MutableStateFlow(InboxUiState())
    val state: StateFlow<InboxUiState> = _state

    /**
     * Each holds the latest launched search or load, and the next call cancels it before starting
     * another.
     */
    private var searchJob: Job? = null
    private var loadJob: Job? = null

    init { refresh(); loadLabels() }

    fun select(view: MailView) {
        // The list is emptied so refresh keeps loading on, since refresh shows loading only when
        // there are no emails.
        _state.update { it.copy(view = view, emails = emptyList(), loading = true, error = null) }
        refresh()
    }

    fun setSearchActive(active: Boolean) {
        // The query is cleared both when opening and closing search; closing reloads the current
        // view. A pending or running search is cancelled, so its results cannot replace that view.
        searchJob?.cancel()
        _state.update { it.copy(searchActive = active, searchQuery = "") }
        if (!active) refresh()
    }

    fun onSearchQuery(query: String) {
        _state.update { it.copy(searchQuery = query) }
        searchJob?.cancel()
        // A blank query cancels any pending search and fetches nothing, so the current list stays
        // as it is.
        if (query.isBlank()) return
        // Typing again within the 300 ms cancels this job during its delay, so only the last query
        // in a burst reaches the API.
        searchJob = viewModelScope.launch {
            delay(300) // debounce
            // Loading is shown only when the list is empty, so earlier results stay visible during
            // a new search.
            _state.update { it.copy(loading = it.emails.isEmpty(), error = null) }
            // The search always runs on the current session's inbox, whatever view is selected.
            runCatching { MailSession.api.list(folderKey = "inbox", query = query) }
                .onSuccess { emails -> _state.update { it.copy(emails = emails, loading = false) } }
                .onFailure { t ->
                    // A cancelled search leaves the state to the search or view that replaced it.
                    ensureActive()
                    if (t is ApiException && t.isUnauthorized) MailSession.onUnauthorized?.invoke()
                    // Emails are left unchanged, so earlier results stay on screen next to the
                    // error.
                    _state.update { it.copy(loading = false, error = t.message) }
                }
        }
    }

    fun refresh(pullGesture: Boolean = false) {
        // While search is active, any refresh, including pull-to-refresh, reruns the current query
        // and never sets refreshing.
        if (_state.value.searchActive) { onSearchQuery(_state.value.searchQuery); return }
        // The previous load is cancelled, so a slower earlier view cannot overwrite this one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _state.update {
                if (pullGesture) it.copy(refreshing = true, error = null)
                else it.copy(loading = it.emails.isEmpty(), error = null)
            }
            // The view is read inside the job, after the state update above, so it is the view
            // selected when the job runs.
            val view = _state.value.view
            runCatching { fetch(view) }
                .onSuccess { emails ->
                    _state.update { it.copy(emails = emails, loading = false, refreshing = false) }
                }
                .onFailure { t ->
                    // A cancelled load leaves the state to the load that replaced it.
                    ensureActive()
                    // An unauthorized error calls the session handler if one is set, and the error
                    // message is still stored.
                    if (t is ApiException && t.isUnauthorized) {
                        MailSession.onUnauthorized?.invoke()
                    }
                    _state.update { it.copy(loading = false, refreshing = false, error = t.message) }
                }
            // Also refresh the folder counts.
            runCatching { MailSession.api.folderCounts() }
                .onSuccess { counts -> _state.update { it.copy(counts = counts) } }
        }
    }

    /**
     * Folder, label and category views use the current session. A category view loads the inbox
     * and keeps only emails whose category equals view.key.
     */
    private suspend fun fetch(view: MailView) = when (view) {
        // All Inboxes = unified inbox across every linked account,
        // queried in parallel and merged newest-first.
        is MailView.AllInboxes -> coroutineScope {
            // Accounts are queried in parallel. For example, accounts returning 3 and 5 emails
            // give one list of 8, newest first.
            AccountSessions.emails().map { acct ->
                async {
                    // A failing account adds an empty list instead of failing the whole view.
                    runCatching {
                        // Each email is tagged with its account, so later star and read calls
                        // reach that account.
                        AccountSessions.api(acct).list(folderKey = "inbox")
                            .map { it.copy(accountEmail = acct) }
                    }.getOrDefault(emptyList())
                }
            }.awaitAll().flatten().sortedByDescending { it.date }
        }
        is MailView.Folder -> MailSession.api.list(folderKey = view.folder.key)
        is MailView.Label -> MailSession.api.list(folderKey = "label:${view.id}")
        is MailView.Category -> MailSession.api.list(folderKey = "inbox")
            .filter { it.category == view.key }
    }

    fun loadLabels() {
        viewModelScope.launch {
            // A null labels source gives an empty list, and a failure leaves the current labels in
            // place.
            runCatching { AccountSessions.labels(null)?.list() ?: emptyList() }
                .onSuccess { labels -> _state.update { it.copy(labels = labels) } }
        }
    }

    fun createLabel(name: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            // A null source or a thrown error both count as failure. onDone runs once the label
            // reload has been launched, not after it finishes.
            val ok = runCatching { AccountSessions.labels(null)?.create(name) ?: false }.getOrDefault(false)
            if (ok) loadLabels()
            onDone(ok)
        }
    }

    fun toggleStar(email: Email) {
        // The new value comes from the email passed in, not from the state. A starred email shows
        // as unstarred at once.
        val newValue = !email.isStarred
        _state.update { s -> s.copy(emails = s.emails.map {
            if (it.id == email.id) it.copy(isStarred = newValue) else it }) }
        viewModelScope.launch { // optimistic, refreshed on failure; acts on the owning account
            // On failure the whole view reloads, so the optimistic flag is replaced by what the
            // server returns.
            runCatching { AccountSessions.api(email.accountEmail).toggleStar(email.id) }.onFailure { refresh() }
        }
    }

    /** Marks as read. Optimistic; failures ignored (next refresh corrects). */
    fun markRead(email: Email) {
        // An already-read email makes no request and leaves the state unchanged.
        if (email.isRead) return
        _state.update { s -> s.copy(emails = s.emails.map {
            if (it.id == email.id) it.copy(isRead = true) else it }) }
        viewModelScope.launch {
            runCatching { AccountSessions.api(email.accountEmail).markRead(email.id, true) }
        }
    }
}
