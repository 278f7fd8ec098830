/*
 * Holds route patterns for the inbox, thread and compose screens, with builders that fill each
 * placeholder with a URI-encoded value.
 */
package com.velrevik.mail.ui

import android.net.Uri

object Routes {
    const val INBOX = "inbox"
    const val THREAD = "thread/{threadId}?account={account}"
    const val COMPOSE = "compose?to={to}&subject={subject}&threadId={threadId}&account={account}&parent={parent}"

    fun thread(threadId: String, account: String?) =
        "thread/${enc(threadId)}?account=${enc(account)}"

    fun compose(
        to: String = "",
        subject: String = "",
        threadId: String = "",
        account: String? = null,
        parentMessageId: String? = null,
    ) =
        "compose?to=${enc(to)}&subject=${enc(subject)}&threadId=${enc(threadId)}" +
            "&account=${enc(account)}&parent=${enc(parentMessageId)}"

    /**
     * Null maps to an empty string before encoding, so a missing account gives "account=" rather
     * than the text null.
     */
    private fun enc(v: String?) = Uri.encode(v ?: "")
}
