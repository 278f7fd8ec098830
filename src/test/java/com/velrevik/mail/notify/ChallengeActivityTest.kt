/*
 * Tests ChallengeActivity, a prompt built from intent extras: a challenge id, a comma list of
 * offered numbers, the account, and the device and place of the request. Each test launches it,
 * taps yes or no and, after yes, a number. It then waits for the approved or denied text and reads
 * what MailServer recorded under the challenge id. The host starts before each test; teardown
 * closes the launched scenario and then stops the host. Intents lacking the id or holding a
 * non-numeric entry are built but never launched, and the activity must finish during onCreate.
 */
package com.velrevik.mail.notify

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.mail.R
import com.velrevik.stubs.AppHost
import com.velrevik.stubs.MailServer
import com.velrevik.stubs.SampleData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class ChallengeActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The sample's first challenge; its account and number feed the default extras.
     */
    private val challenge = SampleData.load().challenges.first()
    private lateinit var server: MailServer
    /** The activity the test launched; closed after it, so that no later test waits on it. */
    private var scenario: ActivityScenario<ChallengeActivity>? = null

    @Before
    fun setUp() {
        server = AppHost.start()
    }

    @After
    fun tearDown() {
        scenario?.close()
        AppHost.stop()
    }

    private fun launch(intent: Intent) = ActivityScenario.launch<ChallengeActivity>(intent).also { scenario = it }

    /**
     * The default list puts the right number between 17 and 88: for a challenge number of 5 it is
     * "17,5,88".
     */
    private fun intent(account: String = challenge.account, numbers: String? = "17,${challenge.number},88") =
        Intent(context, ChallengeActivity::class.java)
            .putExtra("challengeId", challenge.id)
            .putExtra("numbers", numbers)
            .putExtra("account", account)
            .putExtra("device", "Pixel 9")
            .putExtra("country", "Norway")
            .putExtra("flag", "NO")

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Looks up the string resource first, so the tap follows the shown text.
     */
    private fun click(res: Int) = click(context.getString(res))

    /**
     * Waits up to ten seconds for the resource's text to appear.
     */
    private fun awaitText(res: Int) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(context.getString(res)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Confirm shows who, where and on what; the matching number approves it on the server. */
    @Test
    fun rightNumberIsApproved() {
        launch(intent())
        compose.onNodeWithText(challenge.account).assertExists()
        compose.onNodeWithText("Pixel 9").assertExists()
        // Flag and country are shown as one text, joined by two spaces.
        compose.onNodeWithText("NO  Norway").assertExists()
        click(R.string.challenge_yes)
        click(challenge.number.toString())
        awaitText(R.string.challenge_approved)
        // The server keeps the submitted number by challenge id.
        assertEquals(challenge.number, server.challengeAnswers()[challenge.id])
    }

    @Test
    fun wrongNumberIsDenied() {
        launch(intent())
        click(R.string.challenge_yes)
        click("17")
        awaitText(R.string.challenge_denied)
        // A wrong number is still submitted: the server holds 17 and the screen says denied.
        assertEquals(17, server.challengeAnswers()[challenge.id])
    }

    /** "Not me" sends -1, which the server records as a deny; the prompt still ends on denied. */
    @Test
    fun notMeIsRecordedAndDenied() {
        launch(intent())
        click(R.string.challenge_no)
        awaitText(R.string.challenge_denied)
        assertEquals(-1, server.challengeAnswers()[challenge.id])
    }

    @Test
    fun unknownAccountSendsNothing() {
        // An account not on the device: the prompt still ends on denied, and the server receives
        // no answer.
        launch(intent(account = "nobody@velrevik.example"))
        click(R.string.challenge_yes)
        click(challenge.number.toString())
        awaitText(R.string.challenge_denied)
        assertTrue(server.challengeAnswers().isEmpty())
    }

    @Test
    fun missingOrMalformedExtrasCloseAtOnce() {
        // One intent without the challenge id, one whose number list has a non-integer entry.
        val noId = intent().apply { removeExtra("challengeId") }
        val malformed = intent(numbers = "17,x,88")
        for (extras in listOf(noId, malformed)) {
            // create() runs only onCreate, enough to see the activity finish itself; destroy
            // releases it since no scenario tracks it.
            val controller = Robolectric.buildActivity(ChallengeActivity::class.java, extras).create()
            assertTrue(controller.get().isFinishing)
            controller.destroy()
        }
    }
}
