// Stand-in data for the Velrevik mail backend (stubs/): the sample file's shape and its loader.
package com.velrevik.stubs

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The contents of a sample file such as stubs/sample-mailbox.json. */
@Serializable
data class SampleData(
    val accounts: List<SampleAccount>,
    val challenges: List<SampleChallenge> = emptyList(),
    val update: SampleUpdate? = null,
) {
    companion object {
        const val SAMPLE_FILE = "stubs/sample-mailbox.json"
        private val json = Json { ignoreUnknownKeys = true }

        fun load(path: String = SAMPLE_FILE): SampleData = json.decodeFromString(serializer(), File(path).readText())
    }
}

/** One account: what Velrevik Services holds for it and its mailbox. */
@Serializable
data class SampleAccount(
    val email: String,
    val name: String,
    /** A JWT whose exp lies far ahead; the server accepts it as this account's bearer token. */
    val token: String,
    val language: String = "en",
    val avatarUrl: String? = null,
    /** Epoch millis of the account's last sign-in, as the services app stamps it. */
    val lastSignIn: Long = 0L,
    val labels: List<SampleLabel> = emptyList(),
    val messages: List<SampleMessage> = emptyList(),
)

@Serializable
data class SampleLabel(val id: Int, val name: String, val color: String? = null)

@Serializable
data class SampleMessage(
    val id: String,
    val threadId: String,
    /** inbox, sent, drafts, spam or trash. */
    val folder: String,
    val fromName: String,
    val fromAddress: String,
    val to: String,
    val subject: String,
    val date: String,
    val text: String? = null,
    val html: String? = null,
    val messageId: String? = null,
    /** The message id this one answers, as a send request gives it. */
    val inReplyTo: String? = null,
    val category: String? = null,
    val read: Boolean = false,
    val starred: Boolean = false,
    val important: Boolean = false,
    val labels: List<Int> = emptyList(),
    val muted: Boolean = false,
    val snoozedUntil: String? = null,
)

/** A pending sign-in challenge and the number that answers it. */
@Serializable
data class SampleChallenge(val id: String, val account: String, val number: Int)

/** The newest published build: its version and the package file's text. */
@Serializable
data class SampleUpdate(val versionCode: Int, val versionName: String, val packageText: String)
