package com.velrevik.core.network

import com.velrevik.core.model.MailLabel
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.isSuccess

/** The user labels of the account whose token [client] sends. */
class LabelsApi(private val client: HttpClient) {

    suspend fun list(): List<MailLabel> = client.get("labels").body()

    /** Creates a label; "/" in [name] nests it under its parents. */
    suspend fun create(name: String): Boolean =
        client.post("labels") { setBody(mapOf("name" to name)) }.status.isSuccess()

    suspend fun apply(labelId: Int, messageId: String): Boolean =
        client.post("labels/$labelId/apply") { setBody(mapOf("messageId" to messageId)) }.status.isSuccess()
}
