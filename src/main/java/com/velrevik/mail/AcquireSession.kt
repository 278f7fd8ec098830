package com.velrevik.mail

import android.accounts.Account
import android.app.Activity
import com.velrevik.core.auth.VelrevikAccountManager
import com.velrevik.core.auth.VelrevikServices
import com.velrevik.core.auth.SessionRenewal
import com.velrevik.mail.data.MailSession
import com.velrevik.mail.notify.PushRegistrar

/**
 * Resolves an account + token for Mail and opens the session, then registers
 * for push. Returns the [Gate] the activity should show.
 */
internal suspend fun acquireSession(
    context: Activity,
    accounts: VelrevikAccountManager,
    preferEmail: String?,
    onNoAccount: () -> Unit,
    onReady: suspend () -> Unit,
): Gate {
    // Without Velrevik Services nothing is reachable from here.
    if (!VelrevikServices.isInstalled(context)) return Gate.NeedServices
    // The explicit email wins, then the stored preferred account, then whichever account is listed
    // first.
    val chosen: Account? = accounts.accountByEmail(preferEmail ?: MailSession.preferredAccount(context))
        ?: accounts.accounts().firstOrNull()

    // With no account at all, the caller is asked to add one and the gate stays on Loading rather
    // than NeedAccount.
    if (chosen == null) {
        onNoAccount()
        return Gate.Loading
    }
    val tokenResult = accounts.requestToken(context, chosen)
    // A missing or empty token means the user has to sign in again.
    val raw = tokenResult?.takeIf { it.isNotEmpty() } ?: return Gate.NeedAccount
    // The session starts only with the token returned here, never with the raw one.
    val token = SessionRenewal.ensureFresh(accounts, chosen, raw)
    MailSession.start(chosen.name, token, context)
    onReady()
    // Push registration runs only after the session is open and onReady has returned.
    PushRegistrar.registerAll(context)
    return Gate.Ready
}
