package com.velrevik.mail.notify

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.velrevik.core.auth.VelrevikAccountManager
import com.velrevik.core.network.HttpClientFactory
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object PushRegistrar {

    /**
     * Asks Firebase for the current FCM registration token and registers it
     * with the backend for every account with a cached token (POST
     * push/register with {token, platform:"android"}). Failures for an
     * account are ignored.
     */
    suspend fun registerAll(context: Context) {
        val fcmToken = fetchFcmToken() ?: return
        val accountManager = VelrevikAccountManager(context)
        for (account in accountManager.accounts()) {
            val token = accountManager.peekToken(account) ?: continue
            // Each account is wrapped on its own so one failed registration does not stop the
            // rest.
            runCatching {
                val client = HttpClientFactory.create("https://app.example/api") { token }
                try {
                    client.post("push/register") {
                        setBody(mapOf("token" to fcmToken, "platform" to "android"))
                    }
                } finally {
                    // Each account gets its own client, closed even when the post throws.
                    client.close()
                }
            }
        }
    }

    /**
     * A Firebase failure resumes with null, so registerAll returns without registering anything.
     */
    private suspend fun fetchFcmToken(): String? = suspendCancellableCoroutine { cont ->
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { cont.resume(it) }
            .addOnFailureListener { cont.resume(null) }
    }
}
