package com.velrevik.core.network.dto

import kotlinx.serialization.Serializable

/** A message to send; [from] and [alias] default to the account's own address. */
@Serializable
data class SendRequest(
    val to: String,
    val subject: String,
    val body: String,
    val threadId: String? = null,
    val inReplyTo: String? = null,
    val from: String? = null,
    val alias: String? = null,
)
