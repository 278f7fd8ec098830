package com.velrevik.mail.data

import com.velrevik.core.network.HttpClientFactory
import com.velrevik.core.network.LabelsApi
import com.velrevik.core.network.MailApi

/**
 * One client per signed-in account, keyed by account email and rebuilt from the
 * token set passed to [replaceAll].
 */
object AccountSessions {
    private data class Entry(val api: MailApi, val labels: LabelsApi)

    /**
     * Always replaced whole, never mutated, so readers see either the old map or the new one.
     */
    @Volatile private var entries: Map<String, Entry> = emptyMap()

    fun replaceAll(tokensByEmail: Map<String, String>) {
        val next = LinkedHashMap<String, Entry>()
        for ((email, jwt) in tokensByEmail) {
            // Each client always sends the token it was built with; a new token needs another
            // replaceAll.
            val client = HttpClientFactory.create("https://mail.host.example/api") { jwt }
            next[email] = Entry(MailApi(client), LabelsApi(client))
        }
        entries = next
    }

    /** Every account a client exists for, sorted. */
    fun emails(): List<String> = entries.keys.sorted()

    /** Falls back to the [MailSession] client when [accountEmail] is null or unknown. */
    fun api(accountEmail: String?): MailApi =
        accountEmail?.let { entries[it]?.api } ?: MailSession.api

    /**
     * Unlike api, no fallback client: null when the account has no entry.
     */
    fun labels(accountEmail: String?): LabelsApi? =
        (accountEmail ?: MailSession.accountEmail)?.let { entries[it]?.labels }
}
