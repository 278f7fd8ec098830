/*
 * Checks session handling through MainActivity and the auth helpers, against AppHost's server and
 * the accounts ServicesStandIn installs. One test makes the server refuse a request and looks for
 * both cached tokens to be dropped. Another delivers a notification intent twice to the running
 * activity: the first delivery switches the account and opens the thread, and the second opens
 * nothing. The last two call SessionRenewal.ensureFresh with tokens of chosen expiry and
 * chooseAdoptedAccount with known-account sets. Activity tests rely on MainActivityTestBase to
 * close the scenario and stop the host afterwards.
 */
package com.velrevik.mail

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.velrevik.core.auth.SessionRenewal
import com.velrevik.core.auth.VelrevikAccountManager
import com.velrevik.mail.data.MailSession
import com.velrevik.stubs.AppHost
import com.velrevik.stubs.SampleData
import com.velrevik.stubs.ServicesStandIn
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Session expiry, notification intents, and the rules of renewal and adoption. */
@RunWith(AndroidJUnit4::class)
class SessionTest : MainActivityTestBase() {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun unauthorizedDropsTokenAndSessionAndAcquiresAgain() {
        val server = AppHost.start()
        launch()
        compose.awaitText(ANA_INBOX)
        // Only the next "messages" request answers 401; opening Sent from the drawer is what
        // issues it.
        server.failNext("messages", 401)
        compose.onNodeWithContentDescription(app.getString(R.string.nav_folders)).performClick()
        compose.onNodeWithText(app.getString(R.string.folder_sent)).performClick()
        // Acquired again: without the dropped token the services app asks for a sign-in.
        compose.awaitText(app.getString(R.string.gate_sign_in_title))
        // Both the AccountManager cache for the "mail" token type and MailSession's token must be
        // cleared.
        assertNull(AccountManager.get(app).peekAuthToken(Account(ANA, ServicesStandIn.ACCOUNT_TYPE), "mail"))
        assertNull(MailSession.currentToken())
    }

    @Test
    fun notificationSwitchesAccountAndOpensTheThreadOnce() {
        val server = AppHost.start()
        val scenario = launch()
        compose.awaitText(ANA_INBOX)
        // The extras name the account to switch to and the thread to open; this same intent is
        // delivered twice.
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("velrevik.pending_account", BO)
            .putExtra("velrevik.pending_thread", "t-fest")
        // Delivered to the running instance as a new intent, not as a fresh launch.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
        // Opening the thread marks it read on the server.
        compose.await { server.messages(BO).first { it.threadId == "t-fest" }.read }
        assertEquals(BO, MailSession.accountEmail)
        // After the second delivery of the identical intent, pendingThread is null, so no second
        // thread opening is waiting.
        scenario.onActivity {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent)
            assertNull(it.pendingThread)
        }
    }

    /**
     * A three-part token: a fixed header, a payload holding only exp in seconds (base64url without
     * padding) and an empty signature.
     */
    private fun jwt(expSeconds: Long) = "e30." +
        Base64.getUrlEncoder().withoutPadding().encodeToString("""{"exp":$expSeconds}""".toByteArray()) + "."

    @Test
    fun ensureFreshInvalidatesOnlyANearlyExpiredToken() = runBlocking {
        // tokens = false leaves the account without a token, so each one is set by hand below.
        ServicesStandIn.install(SampleData.load(), tokens = false)
        val manager = VelrevikAccountManager(app)
        val ana = manager.accountByEmail(ANA)!!
        // Seconds, the unit of exp.
        val now = System.currentTimeMillis() / 1000
        // An hour ahead: ensureFresh returns it unchanged and the cached token is still there
        // afterwards.
        val valid = jwt(now + 3600)
        AccountManager.get(app).setAuthToken(ana, ServicesStandIn.TOKEN_TYPE, valid)
        assertEquals(valid, SessionRenewal.ensureFresh(manager, ana, valid))
        assertEquals(valid, manager.peekToken(ana))

        // Thirty seconds ahead, near enough to expiry for ensureFresh to invalidate it.
        val expiring = jwt(now + 30)
        AccountManager.get(app).setAuthToken(ana, ServicesStandIn.TOKEN_TYPE, expiring)
        // Invalidated; the stand-in has no fresh one to give, so the token stays for this call.
        assertEquals(expiring, SessionRenewal.ensureFresh(manager, ana, expiring))
        assertNull(manager.peekToken(ana))
    }

    @Test
    fun adoptionTakesANewNameThenTheFallback() {
        ServicesStandIn.install(SampleData.load())
        val manager = VelrevikAccountManager(app)
        // The watch is built with the stamp of the last recorded sign-in.
        val stamp = manager.lastSignIn()!!.second
        // Known {ANA}: BO is the one account not in the set and is adopted. Known {ANA, BO, cy@x}:
        // no new name exists, and the fallback lambda returning null yields AdoptTarget(null).
        assertEquals(AdoptTarget(BO), chooseAdoptedAccount(SignInWatch(setOf(ANA), stamp, awaiting = true), manager) { null })
        assertEquals(AdoptTarget(null), chooseAdoptedAccount(SignInWatch(setOf(ANA, BO, "cy@x"), stamp, awaiting = true), manager) { null })
    }
}
