package com.velrevik.mail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.velrevik.core.auth.AppLocale
import com.velrevik.core.auth.VelrevikAccountManager
import com.velrevik.core.auth.VelrevikServices
import com.velrevik.mail.data.AccountSessions
import com.velrevik.mail.data.MailSession
import kotlinx.coroutines.launch

private const val APPS_PAGE = "https://vendor.example/apps"

class MainActivity : ComponentActivity() {

    internal lateinit var accounts: VelrevikAccountManager

    internal var gate by mutableStateOf<Gate>(Gate.Loading)

    // Account email and thread id from a notification, held until that account's session is
    // acquired and the mail screen has shown the thread.
    internal var pendingThread by mutableStateOf<Pair<String, String>?>(null)

    // Notification permission prompt; the result is not used.
    internal val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    internal var signIn = SignInWatch()
    internal val hubSignIn = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    // Apply the user's chosen language to this Activity.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        consumeNotificationIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // This must be set before startUp and acquire, since the lateinit field is read by their
        // callbacks.
        accounts = VelrevikAccountManager(this)
        startUp()

        // On an unauthorized response, drop the token and the session and acquire a new one.
        MailSession.onUnauthorized = {
            runOnUiThread {
                // Read the current token before clear(), because clear() drops the session it
                // comes from.
                accounts.invalidateToken(MailSession.currentToken())
                MailSession.clear()
                gate = Gate.Loading
                // A null preferred account is passed, so no account is favoured for the new
                // session.
                acquire(null)
            }
        }

        // Read the notification first so that its account, when present, takes precedence over the
        // stored preferred account below.
        consumeNotificationIntent(intent)

        val preferEmail = pendingThread?.first ?: MailSession.preferredAccount(this)
        acquire(preferEmail)

        setContent {
            // The held thread is passed only while its account matches the active session,
            // compared ignoring case. Otherwise it stays held until that account's session is
            // active.
            MailRoot(
                gate = gate,
                selfUpdate = BuildConfig.SELF_UPDATE,
                onGetServices = { VelrevikServices.openListing(this, false, APPS_PAGE) },
                onRetry = { gate = Gate.Loading; acquire(null) },
                onSwitchAccount = { email -> gate = Gate.Loading; acquire(email) },
                onAddAccount = { addAccount() },
                onManageAccounts = { startActivity(Intent(Settings.ACTION_SYNC_SETTINGS)) },
                initialThread = pendingThread?.takeIf { it.first.equals(MailSession.accountEmail, true) }?.second,
                onInitialThreadConsumed = { pendingThread = null },
            )
        }
    }

    // Acquire a session in the background and show the resulting gate.
    internal fun acquire(preferEmail: String?) {
        lifecycleScope.launch {
            gate = acquireSession(
                context = this@MainActivity,
                accounts = accounts,
                preferEmail = preferEmail,
                onNoAccount = { addAccount() },
                onReady = { refreshSessions() },
            )
        }
    }

    // Every account's cached non-empty token, keyed by account name; accounts without one are
    // left out.
    internal suspend fun refreshSessions() {
        val bearerByEmail = accounts.accounts()
            .mapNotNull { account ->
                accounts.peekToken(account)?.takeIf { it.isNotEmpty() }?.let { account.name to it }
            }
            .toMap()
        AccountSessions.replaceAll(bearerByEmail)
    }

    // Pick up an account added during sign-in, and retry once the services app is installed.
    override fun onResume() {
        super.onResume()
        adoptAccountAfterSignIn()
        // Retry only from the NeedServices gate, once the services app is found on return. Any
        // other gate is left alone.
        if (gate == Gate.NeedServices && VelrevikServices.isInstalled(this)) {
            gate = Gate.Loading
            acquire(null)
        }
    }
}
