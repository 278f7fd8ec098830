/*
 * Holds the constants and wait helpers shared by the mail tests, the MainActivityTestBase they
 * extend and the start-gate tests. Each gate test starts AppHost with one piece missing (the
 * services app, the accounts or the tokens) and checks what MainActivity shows or starts. With
 * everything present, it checks that ANA's inbox appears and that one push token is registered for
 * each account. The helpers poll the compose tree for up to ten seconds. The base's @After closes
 * the launched activity and then stops the host, so each test must launch through launch() for
 * that cleanup to reach it.
 */
package com.velrevik.mail

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.FirebaseMessaging
import com.velrevik.mail.data.MailSession
import com.velrevik.stubs.AppHost
import com.velrevik.stubs.SampleData
import com.velrevik.stubs.ServicesStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Account emails of the sample data; ANA is the account active after start.
 */
internal const val ANA = "ana@velrevik.example"
internal const val BO = "bo@velrevik.example"
/** Subjects in ana's and bo's inboxes in the sample file. */
internal const val ANA_INBOX = "Contract draft for Nordlicht"
internal const val BO_INBOX = "Sommerfest"
/**
 * The activity the start gate starts for result when no account exists; compared by component.
 */
internal val SIGN_IN = ComponentName("com.velrevik.services", "com.velrevik.services.SignInActivity")

/**
 * Substring match, so a subject counts even when a row shows it inside longer text; throws once
 * ten seconds pass.
 */
internal fun ComposeTestRule.awaitText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Waits for [condition], letting the app run (main looper, compose) between checks. */
internal fun ComposeTestRule.await(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }

/** Launches MainActivity for a test; after it, closes the activity and stops the host, so that no later test waits on it. */
abstract class MainActivityTestBase {
    /**
     * Null until launch() runs, so closeAndStop also works for tests that never launch.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    protected fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    @After
    fun closeAndStop() {
        scenario?.close()
        AppHost.stop()
    }
}

/** MainActivity's start: each gate, and push registration once a session is open. */
@RunWith(AndroidJUnit4::class)
class StartGateTest : MainActivityTestBase() {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun withoutServicesItsScreenOpensTheListingAndRetries() {
        // services = false leaves the services app absent, so the gate shows its screen with an
        // install button.
        AppHost.start(services = false)
        launch()
        // The button text has the services app's name formatted into it; a click should open the
        // listing with ACTION_VIEW.
        compose.onNodeWithText(app.getString(R.string.gate_get_services, "Velrevik Services")).performClick()
        // Robolectric records started activities instead of running them; this takes the oldest
        // recorded one.
        val listing = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, listing.action)
        assertEquals("https://vendor.example/apps", listing.dataString)

        // Installing afterwards and tapping the installed button retries the gate, which now
        // reaches the inbox.
        ServicesStandIn.install(SampleData.load())
        compose.onNodeWithText(app.getString(R.string.gate_installed)).performClick()
        compose.awaitText(ANA_INBOX)
    }

    @Test
    fun withoutAccountTheSignInIsLaunched() {
        AppHost.start(accounts = false)
        launch().onActivity {
            // The sign-in is started for result, so only the for-result queue holds it.
            assertEquals(SIGN_IN, shadowOf(it).nextStartedActivityForResult.intent.component)
        }
    }

    @Test
    fun withoutTokenTheSignInScreenShows() {
        AppHost.start(tokens = false)
        launch()
        compose.awaitText(app.getString(R.string.gate_sign_in_title))
    }

    @Test
    fun withTokenTheInboxShows() {
        AppHost.start()
        launch()
        compose.awaitText(ANA_INBOX)
        assertEquals(ANA, MailSession.accountEmail)
    }

    @Test
    fun pushTokenIsRegisteredForEveryAccount() {
        val server = AppHost.start()
        launch()
        // Registration runs asynchronously; await lets the app run until both accounts have a
        // token on the server.
        compose.await { server.pushTokens(ANA).isNotEmpty() && server.pushTokens(BO).isNotEmpty() }
        // Each account holds exactly the device's token once: a second registration would make the
        // list longer.
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(listOf(token), server.pushTokens(ANA))
        assertEquals(listOf(token), server.pushTokens(BO))
    }
}
