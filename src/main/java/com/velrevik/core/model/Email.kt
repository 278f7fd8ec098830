package com.velrevik.core.model

import kotlinx.serialization.Serializable

/** One message as the mail backend lists it; [date] is an ISO-8601 instant. */
@Serializable
data class Email(
    val id: String,
    val threadId: String? = null,
    val accountEmail: String? = null,
    val senderLabel: String = "",
    val senderAddress: String = "",
    val messageId: String? = null,
    val subject: String = "",
    val snippet: String = "",
    val date: String = "",
    val isRead: Boolean = false,
    val isStarred: Boolean = false,
    val threadCount: Int? = null,
    val category: String? = null,
)

/** A message body: plain [text], [html], or both. */
@Serializable
data class EmailContent(val text: String? = null, val html: String? = null)
