package com.velrevik.mail

import android.Manifest
import android.content.Intent
import android.os.Build
import androidx.lifecycle.lifecycleScope
import com.velrevik.core.auth.VelrevikServices
import com.velrevik.core.network.HttpClientFactory
import com.velrevik.mail.data.MailSession
import com.velrevik.mail.data.ThemePreference
import com.velrevik.mail.notify.MailNotifier
import com.velrevik.mail.notify.NewMailWorker
import kotlinx.coroutines.launch

/**
 * Both extras must be present. Account emails are compared case-insensitively, so a notification
 * for the active account keeps its session.
 */
internal fun MainActivity.consumeNotificationIntent(intent: Intent?) {
    val account = intent?.getStringExtra("velrevik.pending_account") ?: return
    val thread = intent.getStringExtra("velrevik.pending_thread") ?: return
    // Only the thread extra is removed, so handling the same intent again returns above and never
    // reopens the thread.
    intent.removeExtra("velrevik.pending_thread")
    pendingThread = account to thread
    if (!account.equals(MailSession.accountEmail, ignoreCase = true)) {
        gate = Gate.Loading
        acquire(account)
    }
}

/**
 * After a Hub round trip, switch to the account [chooseAdoptedAccount] picks:
 * reload the sessions if it is the account already active, otherwise acquire it.
 * Nothing happens while no account is chosen.
 */
internal fun MainActivity.adoptAccountAfterSignIn() {
    val chosen = chooseAdoptedAccount(signIn, accounts) {
        MailSession.preferredAccount(this)
    } ?: return
    // Cleared only once an account is chosen; with none chosen the watch stays armed.
    signIn = signIn.copy(awaiting = false)
    if (chosen.email == MailSession.accountEmail) {
        // Already on this account: reload the sessions in place.
        lifecycleScope.launch { refreshSessions() }
    } else {
        gate = Gate.Loading
        acquire(chosen.email)
    }
}

/**
 * Start adding another account: remember the accounts and the last sign-in stamp
 * known so far, then send the user to the Hub sign-in. The result is adopted in
 * [adoptAccountAfterSignIn].
 */
internal fun MainActivity.addAccount() {
    val listed = accounts.accounts().map { it.name }.toSet()
    // 0L when no sign-in has been recorded yet.
    signIn = SignInWatch(listed, accounts.lastSignIn()?.second ?: 0L, awaiting = true)
    try {
        hubSignIn.launch(VelrevikServices.signInIntent())
    } catch (e: Exception) {
        // If the Hub sign-in cannot be launched, the round trip is disarmed and the gate asks for
        // the services.
        signIn = signIn.copy(awaiting = false)
        gate = Gate.NeedServices
    }
}

internal fun MainActivity.startUp() {
    HttpClientFactory.setDeviceUserAgent("VelrevikMail/${BuildConfig.VERSION_NAME} (${VelrevikServices.deviceModel()}; Android ${Build.VERSION.RELEASE})")
    ThemePreference.load(this)
    MailNotifier.ensureChannel(this)
    // POST_NOTIFICATIONS needs a runtime request only from API 33.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !MailNotifier.canNotify(this)) {
        notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    NewMailWorker.schedule(this)
}
