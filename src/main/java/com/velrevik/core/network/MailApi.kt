package com.velrevik.core.network

import com.velrevik.core.model.Email
import com.velrevik.core.model.EmailContent
import com.velrevik.core.model.FolderCounts
import com.velrevik.core.network.dto.SendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.encodeURLPathPart

/** The mail endpoints of the backend, for the account whose token [client] sends. */
class MailApi(private val client: HttpClient) {

    /** Messages of a folder key ("inbox", "label:<id>", …), newest first, optionally matching [query]. */
    suspend fun list(folderKey: String, query: String? = null): List<Email> =
        client.get("messages") {
            parameter("folder", folderKey)
            query?.let { parameter("q", it) }
        }.body()

    suspend fun folderCounts(): FolderCounts = client.get("folders/counts").body()

    /** The thread's messages, oldest first. */
    suspend fun thread(threadId: String): List<Email> = client.get("threads/${threadId.encodeURLPathPart()}").body()

    suspend fun content(id: String): EmailContent = client.get("messages/${id.encodeURLPathPart()}/content").body()

    suspend fun markThreadRead(threadId: String) {
        client.post("threads/${threadId.encodeURLPathPart()}/read")
    }

    suspend fun markRead(id: String, read: Boolean) {
        client.post("messages/${id.encodeURLPathPart()}/read") { setBody(mapOf("read" to read)) }
    }

    suspend fun toggleStar(id: String) {
        client.post("messages/${id.encodeURLPathPart()}/star")
    }

    suspend fun toggleImportant(id: String) {
        client.post("messages/${id.encodeURLPathPart()}/important")
    }

    /** Moves the message to the trash. */
    suspend fun delete(id: String) {
        client.delete("messages/${id.encodeURLPathPart()}")
    }

    suspend fun move(id: String, folder: String) {
        client.post("messages/${id.encodeURLPathPart()}/move") { setBody(mapOf("folder" to folder)) }
    }

    suspend fun muteThread(threadId: String) {
        client.post("threads/${threadId.encodeURLPathPart()}/mute")
    }

    suspend fun snooze(id: String, untilIso: String) {
        client.post("messages/${id.encodeURLPathPart()}/snooze") { setBody(mapOf("until" to untilIso)) }
    }

    suspend fun blockSender(email: String) {
        client.post("senders/block") { setBody(mapOf("email" to email)) }
    }

    suspend fun send(request: SendRequest) {
        client.post("messages/send") { setBody(request) }
    }
}
