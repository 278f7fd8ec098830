/*
 * Holds the immutable screen state of a mail thread, with message bodies keyed by email id and
 * loading true by default.
 */
package com.velrevik.mail.ui.thread

import com.velrevik.core.model.Email
import com.velrevik.core.model.EmailContent
import com.velrevik.core.model.MailLabel

data class ThreadUiState(
    val messages: List<Email> = emptyList(),
    val bodies: Map<String, EmailContent> = emptyMap(),
    val labels: List<MailLabel> = emptyList(),
    val expandedId: String? = null,
    val loading: Boolean = true,
    val error: String? = null,
    val forceLight: Boolean = false,
    val closed: Boolean = false,
    val notice: Int? = null,
    val noticeArg: String? = null,
) {
    /**
     * True when at least one message is starred; false for an empty thread.
     */
    val isStarred: Boolean get() = messages.any { it.isStarred }
}
