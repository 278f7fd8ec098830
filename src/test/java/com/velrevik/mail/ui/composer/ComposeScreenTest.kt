/*
 * Composes and sends mail through MainActivity on a phone-sized screen, then checks the outcome in
 * MailServer's state: ANA's sent folder, BO's inbox, and the thread and reply headers. Setup
 * starts the host, launches the activity, waits for the inbox and dismisses the update offer when
 * it shows; teardown closes the activity and stops the host. Fields are picked by index among
 * nodes that accept text, so tests rely on to, subject and body being the only such nodes, in that
 * order. The last test also builds a ComposeViewModel outside the screen, to reach send() while
 * the button is disabled.
 */
package com.velrevik.mail.ui.composer

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.mail.MainActivity
import com.velrevik.mail.R
import com.velrevik.mail.data.MailSession
import com.velrevik.stubs.AppHost
import com.velrevik.stubs.MailServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Composing and sending through MainActivity against the stub server, as ana (the active account). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h914dp")
class ComposeScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: MailServer
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        server = AppHost.start()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waits for the inbox's Q3 row so that no test touches the screen before the list has
        // loaded.
        shown("Q3 planning", substring = true)
        // The first start in a process offers the sample's newer version: it is put off.
        if (compose.onAllNodesWithText("Later").fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithText("Later").performClick()
    }

    @After
    fun tearDown() {
        scenario.close()
        AppHost.stop()
    }

    /**
     * waitForIdle in each poll lets compose and the main looper run, so the async send can reach
     * the server.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); check() }

    private fun shown(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Read from the server, not the screen.
     */
    private fun sent() = server.messages(ANA).filter { it.folder == "sent" }

    /** The composer's fields: 0 to, 1 subject, 2 body. */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    /** The inbox's compose button: the one button that has neither text nor a description. */
    private fun newMessage() {
        // Role button with neither Text nor ContentDescription; a second node of that shape would
        // make onNode throw.
        compose.onNode(SemanticsMatcher("compose button") {
            it.config.getOrNull(SemanticsProperties.Role) == Role.Button &&
                SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
        }).performClick()
        // The composer's title shows it opened.
        shown("New message")
    }

    @Test
    fun aNewMessageReachesSentAndTheRecipientsInbox() {
        newMessage()
        field(0).performTextInput(BO)
        field(1).performTextInput("Lunch")
        field(2).performTextInput("At noon?")
        compose.onNodeWithText("Send").performClick()
        until { sent().any { it.subject == "Lunch" && it.text == "At noon?" } }
        // The recipient gets the message unread in the inbox.
        assertTrue(server.messages(BO).any { it.folder == "inbox" && it.subject == "Lunch" && !it.read })
        // After sending, the screen is back on the inbox.
        shown("Q3 planning", substring = true)
    }

    /** A rotation rebuilds the screen around the same view model: what was typed stays. */
    @Test
    fun typedFieldsOutliveARotation() {
        newMessage()
        field(0).performTextInput(BO)
        field(1).performTextInput("Lunch")
        // Destroys and rebuilds the activity as a configuration change would.
        scenario.recreate()
        shown("Lunch")
        shown(BO)
    }

    /** Opens Q3 planning, whose newest message (from bo) opens with its body. */
    private fun openQ3() {
        // Several rows can contain the subject; the first on screen is opened.
        compose.onAllNodes(hasText("Re: Q3 planning", substring = true)).onFirst().performClick()
        // The quoted-text toggle appears once the newest message's body is shown.
        shown("Show quoted text")
    }

    @Test
    fun aReplyCarriesItsThreadAndTheMessageItAnswers() {
        openQ3()
        // A reply fills in BO and the Re: subject, so only the body is typed.
        compose.onNodeWithContentDescription("Reply").performClick()
        shown(BO)
        shown("Re: Q3 planning")
        field(2).performTextInput("See you there")
        compose.onNodeWithText("Send").performClick()
        until { sent().any { it.text == "See you there" } }
        val reply = sent().first { it.text == "See you there" }
        // The reply keeps thread t-q3 and names the answered message in inReplyTo.
        assertEquals(listOf(BO, "t-q3", "<q3-3@velrevik.example>"), listOf(reply.to, reply.threadId, reply.inReplyTo))
    }

    @Test
    fun aForwardArrivesWithItsBodyOnce() {
        openQ3()
        compose.onNodeWithContentDescription("Forward").performClick()
        shown("Fwd: Q3 planning")
        field(0).performTextInput(BO)
        compose.onNodeWithText("Send").performClick()
        // Checked on the recipient's copy rather than in the sent folder.
        until { server.messages(BO).any { it.subject == "Fwd: Q3 planning" } }
        val forward = server.messages(BO).first { it.subject == "Fwd: Q3 planning" }
        // The quoted sentence appears exactly once, so the forwarded body is not doubled; a
        // forward answers nothing, so inReplyTo is null.
        assertEquals(1, Regex("Great, I booked room 4").findAll(forward.text.orEmpty()).count())
        assertNull(forward.inReplyTo)
    }

    @Test
    fun aBlankRecipientOrAFailedSendSendsNothingAndSaysSo() {
        val before = sent().size
        newMessage()
        field(1).performTextInput("No one")
        // A subject alone leaves Send disabled.
        compose.onNodeWithText("Send").assertIsNotEnabled()
        // The disabled button keeps send() from running; it would refuse a blank recipient too.
        val model = ComposeViewModel().apply { onSubject("No one"); send() }
        // The error is a string resource id.
        assertEquals(R.string.err_no_recipient, model.state.value.error)

        field(0).performTextInput(BO)
        // A 500 on send shows the error text and adds nothing to the sent folder.
        server.failNext("messages/send", 500)
        compose.onNodeWithText("Send").assertIsEnabled().performClick()
        shown("Couldn't send the message")
        var unauthorized = false
        // Replaced so a 401 on send can be seen to call it.
        MailSession.onUnauthorized = { unauthorized = true }
        field(2).performTextInput("again")
        server.failNext("messages/send", 401)
        compose.onNodeWithText("Send").performClick()
        shown("Couldn't send the message")
        assertTrue(unauthorized)
        // Neither failed send reached the sent folder.
        assertEquals(before, sent().size)
    }

    private companion object {
        const val ANA = "ana@velrevik.example"
        const val BO = "bo@velrevik.example"
    }
}
