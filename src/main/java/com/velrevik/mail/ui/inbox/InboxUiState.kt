package com.velrevik.mail.ui.inbox

import com.velrevik.core.model.Email
import com.velrevik.core.model.FolderCounts
import com.velrevik.core.model.MailFolder
import com.velrevik.core.model.MailLabel

/** Everything the list screen needs. */
data class InboxUiState(
    val view: MailView = MailView.Folder(MailFolder.Inbox),
    val emails: List<Email> = emptyList(),
    val counts: FolderCounts = FolderCounts.EMPTY,
    val labels: List<MailLabel> = emptyList(),
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val error: String? = null,
    val searchActive: Boolean = false,
    val searchQuery: String = "",
)
