package com.velrevik.core.model

import kotlinx.serialization.Serializable

/** The fixed mail folders; [key] is the backend's folder key. */
enum class MailFolder(val key: String) {
    Inbox("inbox"),
    Starred("starred"),
    Sent("sent"),
    Drafts("drafts"),
    Spam("spam"),
    Trash("trash"),
}

/** Unread messages per folder key. */
@Serializable
data class FolderCounts(val unread: Map<String, Int> = emptyMap()) {
    fun unreadFor(folder: MailFolder): Int? = unread[folder.key]

    companion object {
        val EMPTY = FolderCounts()
    }
}

/** A user label; [name] is the full path, nested labels separated by "/". */
@Serializable
data class MailLabel(
    val id: Int,
    val name: String,
    val color: String? = null,
    val count: Int = 0,
) {
    val leafName: String get() = name.substringAfterLast('/')
    val depth: Int get() = name.count { it == '/' }
}
