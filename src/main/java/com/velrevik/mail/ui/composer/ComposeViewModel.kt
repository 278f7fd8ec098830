package com.velrevik.mail.ui.composer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velrevik.core.network.ApiException
import com.velrevik.core.network.dto.SendRequest
import com.velrevik.mail.R
import com.velrevik.mail.data.AccountSessions
import com.velrevik.mail.data.DraftPrefill
import com.velrevik.mail.data.MailSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ComposeViewModel : ViewModel() {

    private val _state = MutableStateFlow(ComposeUiState())
    val state: StateFlow<ComposeUiState> = _state

    private var threadId: String? = null
    private var parentMessageId: String? = null
    private var account: String? = null
    private var prefilled = false

    /**
     * Fills to and subject on the first call only, so a composition restarted around this view
     * model (a rotation) keeps the user's edits; body is replaced only when a forwarded body is
     * waiting.
     */
    fun prefill(to: String, subject: String, threadId: String?, account: String?, parentMessageId: String? = null) {
        if (prefilled) return
        prefilled = true
        this.threadId = threadId
        this.account = account
        this.parentMessageId = parentMessageId
        // A forward hands the source body through the one-shot handoff; it
        // becomes the body under a forwarded-message header. Otherwise the
        // current body is kept.
        val sourceBody = DraftPrefill.take()
        _state.update {
            val body = when {
                sourceBody == null -> it.body
                else -> "\n\n---------- Forwarded message ----------\n" + sourceBody
            }
            it.copy(
                to = to, subject = subject, body = body,
            )
        }
    }

    /**
     * Any edit clears a stale error.
     */
    fun onTo(v: String) = _state.update { it.copy(to = v, error = null) }
    fun onSubject(v: String) = _state.update { it.copy(subject = v, error = null) }
    fun onBody(v: String) = _state.update { it.copy(body = v, error = null) }

    fun send() {
        // Snapshot taken now: edits made after tapping send are not in the request.
        val s = _state.value
        // Ignores repeat taps while a send is in flight.
        if (s.sending) return
        if (s.to.isBlank()) {
            _state.update { it.copy(error = R.string.err_no_recipient) }
            return
        }
        // Set before launching so a second send() sees sending = true.
        _state.update { it.copy(sending = true, error = null) }

        viewModelScope.launch {
            runCatching {
                // Send from the account the composer was opened in.
                val api = AccountSessions.api(account)
                // from/alias are left at their defaults.
                api.send(
                    SendRequest(
                        to = s.to.trim(),
                        subject = s.subject.trim(),
                        body = s.body,
                        threadId = threadId,
                        inReplyTo = parentMessageId,
                    ),
                )
            }.onSuccess {
                _state.update { it.copy(sending = false, sent = true) }
            }.onFailure { e ->
                if (e is ApiException && e.isUnauthorized) {
                    // Notifies the session of the expired login, then still shows the send failure
                    // below.
                    MailSession.onUnauthorized?.invoke()
                }
                _state.update { it.copy(sending = false, error = R.string.err_send_failed) }
            }
        }
    }
}
