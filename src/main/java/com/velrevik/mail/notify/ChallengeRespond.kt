/*
 * Sends the user's answer to a device sign-in prompt as an authenticated POST. It returns true
 * only when the server accepts it, and returns false for any failure instead of throwing.
 */
package com.velrevik.mail.notify

import com.velrevik.core.auth.VelrevikAccountManager
import com.velrevik.core.network.HttpClientFactory
import io.ktor.client.request.post
import io.ktor.client.request.setBody

internal suspend fun ChallengeActivity.respond(
    account: String, challengeId: String, number: Int,
): Boolean {
    val manager = VelrevikAccountManager(this)
    // If no account matches the email, it returns false without making a network call.
    val androidAccount = manager.accountByEmail(account) ?: return false
    // A token lookup that throws is treated the same as a missing token.
    val token = runCatching { manager.peekToken(androidAccount) }.getOrNull() ?: return false
    return runCatching {
        val client = HttpClientFactory.create(baseUrl = "https://mail.example/api") { token }
        val resp = try {
            client.post("auth/device-prompt/respond") {
                // The number is sent as a string, together with the challenge id.
                setBody(mapOf("challengeId" to challengeId, "number" to number.toString()))
            }
        } finally {
            // Closed even when the post throws.
            client.close()
        }
        // A number of -1 yields false even when the server answers with a 2xx status.
        resp.status.value in 200..299 && number != -1
    }.getOrDefault(false)
}
