package com.velrevik.mail

import com.velrevik.core.auth.VelrevikAccountManager

/**
 * Decides, on returning to Mail, whether to switch to the account the user just
 * signed in. Returns the account to adopt, or null to keep the current state.
 *
 * The signal is the user's own fresh sign-in: either the set of accounts changed,
 * or the recorded sign-in time advanced past the one noted before. When neither
 * happened, the current session is left alone.
 */
internal fun chooseAdoptedAccount(
    watch: SignInWatch,
    accounts: VelrevikAccountManager,
    fallback: () -> String?,
): AdoptTarget? {
    if (!watch.awaiting) return null
    val currentNames = accounts.accounts().map { it.name }.toSet()
    val lastSignIn = accounts.lastSignIn()
    // Strictly later only; an unchanged stamp is not a fresh sign-in.
    val resignedIn = lastSignIn
        ?.let { it.second > watch.stampBefore } == true
    val signalled = resignedIn || currentNames != watch.accountsBefore
    if (!signalled) return null
    // Prefer the freshly signed-in account, then the first newly added name, then the fallback. If
    // accounts were only removed, no name is new, so the fallback is used.
    val target = lastSignIn
        ?.takeIf { resignedIn }
        ?.first
        ?: currentNames.minus(watch.accountsBefore).firstOrNull()
        ?: fallback()
    return AdoptTarget(target)
}
