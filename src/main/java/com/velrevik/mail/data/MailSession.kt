package com.velrevik.mail.data

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.velrevik.core.network.HttpClientFactory
import com.velrevik.core.network.MailApi

/**
 * Process-wide mail session: the active account email and its bearer token.
 */
object MailSession {
    /**
     * The same file is used by RecentLabels and ThemePreference, so keys must stay distinct.
     */
    private const val PREFS = "velrevik-mail"
    private const val KEY_SELECTED = "selected_account"

    // Observable state, so Compose readers follow changes of the active account.
    private val accountEmailState = mutableStateOf<String?>(null)
    val accountEmail: String? get() = accountEmailState.value
    private fun setAccountEmail(email: String?) { accountEmailState.value = email }
    @Volatile private var token: String? = null

    // The token is read at call time, so this single client follows token changes.
    val api: MailApi = MailApi(
        HttpClientFactory.create("https://mail.host.example/api") { token },
    )

    /** Makes [email] the active account with [newToken] and remembers it as selected. */
    fun start(email: String, newToken: String, context: Context) {
        setAccountEmail(email)
        token = newToken
        // The in-memory state is already updated; apply() writes the selection asynchronously.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_SELECTED, email).apply()
    }

    @Volatile
    var onUnauthorized: (() -> Unit)? = null

    /** Returns the last selected account, if any. */
    fun preferredAccount(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_SELECTED, null)

    fun currentToken(): String? = token

    /** Forget the in-memory token and the active account. */
    fun clear() {
        // The stored selection is kept, so preferredAccount still returns it after clear.
        token = null
        setAccountEmail(null)
    }
}
