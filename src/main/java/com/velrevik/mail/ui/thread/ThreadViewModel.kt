package com.velrevik.mail.ui.thread

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velrevik.core.model.Email
import com.velrevik.core.model.MailLabel
import com.velrevik.core.network.ApiException
import com.velrevik.core.network.MailApi
import com.velrevik.mail.R
import com.velrevik.mail.data.AccountSessions
import com.velrevik.mail.data.MailSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ThreadViewModel : ViewModel() {

    private val _state = MutableStateFlow(ThreadUiState())
    val state: StateFlow<ThreadUiState> = _state

    private var threadId: String = ""
    private var account: String? = null

    /** The account this thread reader is pinned to (applied to every follow-up call). */
    private fun api(): MailApi = AccountSessions.api(account)

    /**
     * Stored so every later call in this reader uses the same account through api().
     */
    fun load(threadId: String, accountEmail: String?) {
        this.threadId = threadId
        account = accountEmail
        viewModelScope.launch {
            // The labels fetch below runs whether or not the thread loaded. If it fails, labels
            // keep their previous value.
            runCatching { api().thread(threadId) }
                .onSuccess { msgs ->
                    _state.update { it.copy(messages = msgs, loading = false) }
                    // Auto-expand the newest (last) message; a reload (back from the composer)
                    // finds it open already, and expand would close it.
                    msgs.lastOrNull()?.takeIf { it.id != _state.value.expandedId }?.let { expand(it.id) }
                    // Opening the thread marks it read on the server.
                    runCatching { api().markThreadRead(threadId) }
                }
                .onFailure {
                    // Report the expired session before showing the error, so the session handler
                    // runs first.
                    if (it is ApiException && it.isUnauthorized) {
                        MailSession.onUnauthorized?.invoke()
                    }
                    _state.update { s -> s.copy(loading = false, error = it.message) }
                }
            // Labels for the apply-label picker (non-critical; empty when the account has no labels API).
            runCatching { AccountSessions.labels(account)?.list().orEmpty() }
                .onSuccess { ls -> _state.update { it.copy(labels = ls) } }
        }
    }

    fun expand(id: String) {
        _state.update {
            it.copy(expandedId = if (it.expandedId == id) null else id)
        }
        // Fetch only when this call opened the message and its body isn't cached yet. Collapsing
        // sets expandedId to null, so the same call never refetches.
        if (!_state.value.bodies.containsKey(id) && _state.value.expandedId == id) {
            viewModelScope.launch {
                runCatching { api().content(id) }.onSuccess { content ->
                    _state.update { cur -> cur.copy(bodies = cur.bodies + (id to content)) }
                }
            }
        }
    }

    /** Opens the message, or closes it when it is the open one. */
    fun toggleExpanded(mail: Email) = expand(mail.id)

    fun toggleForceLight() { _state.update { it.copy(forceLight = !it.forceLight) } }

    fun clearNotice() { _state.update { it.copy(notice = null) } }

    private fun notice(id: Int, arg: String? = null) {
        _state.update { it.copy(notice = id, noticeArg = arg) }
    }

    // ── optimistic star (local + one server call) ─────────────────────────

    fun toggleThreadStar() {
        val last = _state.value.messages.lastOrNull() ?: return
        toggleMessageStar(last.id)
    }

    fun toggleMessageStar(id: String) {
        val flip = { s: ThreadUiState ->
            s.copy(messages = s.messages.map { m ->
                if (m.id == id) m.copy(isStarred = !m.isStarred) else m
            })
        }
        _state.update(flip)
        // State is already toggled; a failed call flips it back, so it agrees with the server.
        viewModelScope.launch { runCatching { api().toggleStar(id) }.onFailure { _state.update(flip) } }
    }

    // ── thread-level server operations (then leave the reader) ────────────

    fun markThreadUnread() = actAndClose(R.string.toast_marked_unread) { msgs ->
        // Flip every message in the thread to unread.
        msgs.forEach { api().markRead(it.id, false) }
    }

    /** Mark only *this* message and everything after it in the thread as
     * unread. */
    fun markUnreadFrom(id: String) = actAndClose(R.string.toast_marked_unread) { msgs ->
        msgs.dropWhile { it.id != id }.forEach { api().markRead(it.id, false) }
    }

    fun deleteThread() = actAndClose(R.string.toast_deleted) { msgs ->
        msgs.forEach { api().delete(it.id) }
    }

    /**
     * The folder name doubles as the notice argument, so reportSpam confirms as a move to "spam".
     */
    fun moveThread(folder: String) = actAndClose(R.string.toast_moved_to, arg = folder) { msgs ->
        msgs.forEach { api().move(it.id, folder) }
    }

    fun reportSpam() = moveThread("spam")

    /** Mute the whole conversation. */
    fun muteThread() = actAndClose(R.string.toast_muted) { api().muteThread(threadId) }

    // ── one message (then leave the reader, like the thread actions) ─────

    fun delete(mail: Email) = actAndClose(R.string.toast_deleted) { api().delete(mail.id) }

    /**
     * MailApi has no archive call: the message moves out of the inbox under the folder key
     * "archive", which no folder lists, so it stays reachable through its labels and star.
     */
    fun archive(mail: Email) = actAndClose(R.string.toast_moved_to, arg = "archive") { api().move(mail.id, "archive") }

    fun markSpam(mail: Email) = actAndClose(R.string.toast_moved_to, arg = "spam") { api().move(mail.id, "spam") }

    // ── fire-and-confirm (stay in the reader) ─────────────────────────────

    /** Toggle importance on the newest message and confirm on success
     * (stays in the reader either way). */
    fun markNotImportant() {
        // An empty thread makes this a no-op.
        val last = _state.value.messages.lastOrNull() ?: return
        viewModelScope.launch {
            runCatching { api().toggleImportant(last.id) }
                .onSuccess { notice(R.string.toast_importance) }
        }
    }

    /** Snooze the newest message, then signal the screen to leave. */
    fun snooze(option: SnoozeOption) {
        val last = _state.value.messages.lastOrNull() ?: return
        viewModelScope.launch {
            runCatching { api().snooze(last.id, option.until().toInstant().toString()) }
                .onSuccess { _state.update { it.copy(closed = true, notice = R.string.toast_snoozed) } }
                .onFailure { notice(R.string.err_snooze_failed) }
        }
    }

    /** Apply a user label to every message in the thread, then confirm
     * (non-destructive: stay in the reader). */
    fun applyLabel(label: MailLabel) {
        val msgs = _state.value.messages
        viewModelScope.launch {
            // With no labels API for the account, the action ends silently, with no notice.
            val labels = AccountSessions.labels(account) ?: return@launch
            // map runs every apply call before checking, so one failed message doesn't stop the
            // rest. An empty thread counts as success.
            val ok = msgs.map { labels.apply(label.id, it.id) }.all { it }
            if (ok) notice(R.string.toast_labeled, label.leafName)
            else notice(R.string.err_label_failed)
        }
    }

    /** Block the thread's sender. */
    fun blockSender(email: String) {
        viewModelScope.launch {
            runCatching { api().blockSender(email) }
                .onSuccess { notice(R.string.toast_blocked, email) }
                .onFailure { notice(R.string.err_block_failed) }
        }
    }

    /** Run a server op on the thread's messages, then signal the screen to
     * leave. Failures surface as an error notice and keep the thread open. */
    private fun actAndClose(
        doneNotice: Int,
        arg: String? = null,
        act: suspend (List<Email>) -> Unit,
    ) {
        // Snapshot taken before launch: the action covers the messages shown at call time, not any
        // that arrive later.
        val msgs = _state.value.messages
        viewModelScope.launch {
            // A throw from one per-message call stops the loop. Messages already handled stay
            // changed while the reader stays open with an error.
            runCatching { act(msgs) }
                .onSuccess { _state.update { it.copy(closed = true, notice = doneNotice, noticeArg = arg) } }
                .onFailure { notice(R.string.err_action_failed) }
        }
    }
}
