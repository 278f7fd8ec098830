// Stands in for Velrevik Services, the separate account app (sign-in service), as far as the host
// does its part: its package is installed, and its accounts, tokens, sign-in stamps and user data
// are put into Android's AccountManager (Robolectric's), as the app keeps them. Its sign-in
// activity is never run: the intent for it is only recorded by Robolectric.
package com.velrevik.stubs

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

object ServicesStandIn {
    const val PACKAGE = "com.velrevik.services"
    const val ACCOUNT_TYPE = "com.velrevik.account"
    const val TOKEN_TYPE = "mail"

    /**
     * Installs the services app and, with [accounts], signs in each account of [data] at its
     * stamp, with its token when [tokens].
     */
    fun install(
        data: SampleData,
        accounts: Boolean = true,
        tokens: Boolean = true,
        context: Context = ApplicationProvider.getApplicationContext(),
    ) {
        shadowOf(context.packageManager).installPackage(
            PackageInfo().apply {
                packageName = PACKAGE
                applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
            },
        )
        // The app is the authenticator of its account type: without a token, getAuthToken
        // answers with its sign-in prompt instead of a token.
        shadowOf(AccountManager.get(context)).addAuthenticator(ACCOUNT_TYPE)
        if (accounts) data.accounts.forEach { signIn(it, token = tokens, at = it.lastSignIn, context = context) }
    }

    /**
     * What the app's sign-in leaves behind: the account (added when new) with its user data,
     * its token when [token], and the sign-in stamp [at] (epoch millis).
     */
    fun signIn(
        account: SampleAccount,
        token: Boolean = true,
        at: Long = System.currentTimeMillis(),
        context: Context = ApplicationProvider.getApplicationContext(),
    ) {
        val manager = AccountManager.get(context)
        val android = Account(account.email, ACCOUNT_TYPE)
        manager.addAccountExplicitly(android, null, null)
        manager.setUserData(android, "display_name", account.name)
        manager.setUserData(android, "language", account.language)
        manager.setUserData(android, "avatar_url", account.avatarUrl)
        manager.setUserData(android, "last_sign_in", at.toString())
        if (token) manager.setAuthToken(android, TOKEN_TYPE, account.token)
    }
}
