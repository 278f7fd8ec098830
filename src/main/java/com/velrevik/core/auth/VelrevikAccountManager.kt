package com.velrevik.core.auth

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AuthenticatorException
import android.accounts.OperationCanceledException
import android.app.Activity
import android.content.Context
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What the services app keeps about a signed-in user on its account. */
data class VelrevikUser(
    val email: String,
    val displayName: String?,
    val resolvedAvatarUrl: String?,
    /** The user's language tag, e.g. "de". */
    val language: String?,
)

/**
 * The Velrevik accounts that Velrevik Services keeps in Android's AccountManager,
 * with their "mail" tokens and the user data the services app writes on them.
 */
class VelrevikAccountManager(context: Context) {
    // The application's, so an activity with its own configuration (AppLocale) sees the same one.
    private val manager = AccountManager.get(context.applicationContext)

    /** Every Velrevik account, in the order AccountManager lists them. */
    fun accounts(): List<Account> = manager.getAccountsByType(ACCOUNT_TYPE).toList()

    /** The account named [email], compared ignoring case; null for a null or unknown email. */
    fun accountByEmail(email: String?): Account? =
        email?.let { wanted -> accounts().firstOrNull { it.name.equals(wanted, ignoreCase = true) } }

    /**
     * The account's token. With an [activity] the system may show the services app's
     * sign-in prompt; without one nothing is shown. Null when no token can be had.
     */
    suspend fun requestToken(activity: Activity?, account: Account): String? = withContext(Dispatchers.IO) {
        val future = if (activity != null) {
            manager.getAuthToken(account, TOKEN_TYPE, null, activity, null, null)
        } else {
            manager.getAuthToken(account, TOKEN_TYPE, null, false, null, null)
        }
        try {
            future.result.getString(AccountManager.KEY_AUTHTOKEN)
        } catch (e: OperationCanceledException) {
            null
        } catch (e: AuthenticatorException) {
            null
        } catch (e: IOException) {
            null
        }
    }

    /** The cached token, without asking the services app. */
    fun peekToken(account: Account): String? = manager.peekAuthToken(account, TOKEN_TYPE)

    /** Drops [token] from the cache so the next request gets a new one. */
    fun invalidateToken(token: String?) {
        if (token != null) manager.invalidateAuthToken(ACCOUNT_TYPE, token)
    }

    /** The account signed in most recently and its sign-in time (epoch millis), if any was stamped. */
    fun lastSignIn(): Pair<String, Long>? =
        accounts()
            .mapNotNull { account -> manager.getUserData(account, KEY_LAST_SIGN_IN)?.toLongOrNull()?.let { account.name to it } }
            .maxByOrNull { it.second }

    fun userFor(account: Account): VelrevikUser =
        VelrevikUser(
            email = account.name,
            displayName = manager.getUserData(account, KEY_DISPLAY_NAME),
            resolvedAvatarUrl = manager.getUserData(account, KEY_AVATAR_URL),
            language = manager.getUserData(account, KEY_LANGUAGE),
        )

    private companion object {
        const val ACCOUNT_TYPE = "com.velrevik.account"
        const val TOKEN_TYPE = "mail"
        const val KEY_LAST_SIGN_IN = "last_sign_in"
        const val KEY_AVATAR_URL = "avatar_url"
        const val KEY_DISPLAY_NAME = "display_name"
        const val KEY_LANGUAGE = "language"
    }
}
