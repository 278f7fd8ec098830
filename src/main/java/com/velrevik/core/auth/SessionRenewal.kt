package com.velrevik.core.auth

import android.accounts.Account
import android.util.Base64
import org.json.JSONObject

/** Renews a token that has expired or is about to, before a session starts with it. */
object SessionRenewal {
    /** A token this close to its expiry is renewed already. */
    private const val MARGIN_MS = 60_000L

    /**
     * For a JWT whose "exp" lies less than a minute ahead (or behind), the token is invalidated
     * and a fresh one requested without a prompt; when none comes, the token stays. Any other
     * token is returned as it is.
     */
    suspend fun ensureFresh(accounts: VelrevikAccountManager, account: Account, token: String): String {
        val expiresAt = expiryMillis(token) ?: return token
        if (expiresAt - System.currentTimeMillis() > MARGIN_MS) return token
        accounts.invalidateToken(token)
        return accounts.requestToken(null, account)?.takeIf { it.isNotEmpty() } ?: token
    }

    /** The "exp" claim in epoch millis, or null when [token] is not a JWT with one. */
    private fun expiryMillis(token: String): Long? {
        val parts = token.split('.')
        if (parts.size != 3) return null
        return runCatching {
            val payload = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
            JSONObject(payload).getLong("exp") * 1000
        }.getOrNull()
    }
}
