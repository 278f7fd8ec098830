package com.velrevik.mail.ui.thread

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.mail.MainActivity
import com.velrevik.mail.data.ThemeMode
import com.velrevik.mail.data.ThemePreference
import com.velrevik.stubs.AppHost
import com.velrevik.stubs.MailServer
import com.velrevik.stubs.SampleMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Reading a thread and acting on it through MainActivity against the stub server, as ana (the active account). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h914dp")
class ThreadScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: MailServer
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        server = AppHost.start()
        server.deliver(
            ANA,
            SampleMessage(
                id = "x1", threadId = "t-x", folder = "inbox", fromName = "Pia", fromAddress = "pia@example.org",
                to = ANA, subject = "Symbols", date = "2026-03-06T08:00:00Z", text = "Tom & Jerry <3\nbye\n> quoted",
            ),
        )
        scenario = ActivityScenario.launch(MainActivity::class.java)
        shown("Q3 planning", substring = true)
        // The first start in a process offers the sample's newer version: it is put off.
        if (compose.onAllNodesWithText("Later").fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithText("Later").performClick()
    }

    @After
    fun tearDown() {
        scenario.close()
        AppHost.stop()
    }

    private fun until(check: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); check() }

    private fun shown(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun thread(id: String) = server.messages(ANA).filter { it.threadId == id }

    /** What the WebViews on screen were last given. */
    private fun page(): String {
        fun webViews(v: View): List<WebView> = when (v) {
            is WebView -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) }
            else -> emptyList()
        }
        var data = ""
        scenario.onActivity { a ->
            data = webViews(a.window.decorView).joinToString { shadowOf(it).lastLoadDataWithBaseURL?.data.orEmpty() }
        }
        return data
    }

    /**
     * Opens the thread of the inbox row and waits until the server has it read. The inbox marks
     * an unread row read itself: rows already read leave that to the thread alone.
     */
    private fun open(row: String, threadId: String) {
        until { !onThread() && compose.onAllNodesWithText(row).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(row).performClick()
        // An open message (its own reply button) shows that the thread has loaded.
        until { compose.onAllNodesWithContentDescription("Reply").fetchSemanticsNodes().isNotEmpty() && thread(threadId).all { it.read } }
    }

    private fun onThread() = compose.onAllNodesWithContentDescription("Delete thread").fetchSemanticsNodes().isNotEmpty()

    private fun tap(label: String) = compose.onAllNodes(hasText(label) or hasContentDescription(label)).onFirst().performClick()

    /** The top bar's "More" (true) or the open message's. */
    private fun more(top: Boolean) {
        val inList = hasAnyAncestor(hasScrollAction())
        compose.onNode(hasContentDescription("More") and if (top) !inList else inList).performClick()
    }

    /** The last of [steps] leaves the thread; its [notice] shows on the way out and [done] holds. */
    private fun leaves(row: String, threadId: String, notice: String, vararg steps: String, done: () -> Boolean) {
        open(row, threadId)
        steps.dropLast(1).forEach { if (it == "More") more(top = true) else tap(it) }
        // The clock stops once the last step is on screen, so the notice is seen before the
        // thread's screen has gone.
        compose.waitForIdle()
        compose.mainClock.autoAdvance = false
        tap(steps.last())
        compose.waitUntil(10_000) {
            compose.mainClock.advanceTimeByFrame()
            compose.onAllNodesWithText(notice).fetchSemanticsNodes().isNotEmpty()
        }
        compose.mainClock.autoAdvance = true
        until(done)
        until { !onThread() }
    }

    @Test
    fun openingAThreadShowsItsMessagesNewestOpenAndMarksItRead() {
        assertFalse(thread("t-q3").all { it.read })
        open(Q3, "t-q3")
        shown("Ana Ruiz")
        assertEquals(2, compose.onAllNodesWithText("Bo Lind").fetchSemanticsNodes().size)
        // Only the newest is open: one card's reply, and its body without the quoted history.
        assertEquals(1, compose.onAllNodesWithContentDescription("Reply").fetchSemanticsNodes().size)
        until { "Great, I booked room 4" in page() }
        assertFalse("Thursday works for me" in page())
    }

    @Test
    fun bodyShowsHtmlAsSentAndPlainTextEscapedWithQuotesBehindAToggle() {
        open("Symbols", "t-x")
        until { "Tom &amp; Jerry &lt;3<br>bye" in page() }
        assertFalse("quoted" in page())
        compose.onNodeWithText("Show quoted text").performClick()
        until { "<blockquote" in page() && "&gt; quoted</blockquote>" in page() }
        compose.onNodeWithText("Hide quoted text").performClick()
        until { "<blockquote" !in page() }
        compose.onNodeWithText("View in light mode").performClick()
        shown("Turn off light mode")
        compose.onNodeWithContentDescription("Back").performClick()
        open("Contract draft for Nordlicht  (2)", "t-nordlicht")
        // The newest is ana's draft; the HTML mail opens with a tap.
        shown("Mika Sato")
        compose.onNodeWithText("Mika Sato").performClick()
        until { "<b>revised terms</b>" in page() }
    }

    /** An open page follows a theme change and force-light: HTML mail keeps its white page only undarkened. */
    @Test
    fun anOpenPageFollowsTheThemeAndForceLight() {
        open("Contract draft for Nordlicht  (2)", "t-nordlicht")
        shown("Mika Sato")
        compose.onNodeWithText("Mika Sato").performClick()
        until { "<b>revised terms</b>" in page() && "background:#ffffff" in page() }
        ThemePreference.set(ApplicationProvider.getApplicationContext(), ThemeMode.DARK)
        until { "<b>revised terms</b>" in page() && "background:#ffffff" !in page() }
        tap("View in light mode")
        until { "background:#ffffff" in page() }
    }

    @Test
    fun leavingActionsChangeTheMailboxAndCloseWithTheirNotice() {
        leaves(Q3, "t-q3", "Marked as unread", "Mark thread unread") { thread("t-q3").none { it.read } }
        leaves("Your March statement is ready", "t-statement", "Conversation muted", "More", "Mute") {
            thread("t-statement").all { it.muted }
        }
        leaves("Your March statement is ready", "t-statement", "Snoozed", "More", "Snooze", "Tomorrow") {
            thread("t-statement").last().snoozedUntil != null
        }
        leaves("Lena tagged you in a photo", "t-photo", "Conversation deleted", "Delete thread") {
            thread("t-photo").all { it.folder == "trash" }
        }
        leaves("Contract draft for Nordlicht  (2)", "t-nordlicht", "Moved to trash", "More", "Move to", "Trash") {
            thread("t-nordlicht").all { it.folder == "trash" }
        }
        leaves("Spring fares to Lisbon from 49 EUR", "t-fares", "Moved to spam", "More", "Report spam") {
            thread("t-fares").all { it.folder == "spam" }
        }
        // A message's own Done (archive) moves it out of the inbox.
        leaves("Symbols", "t-x", "Moved to archive", "Done") { thread("t-x").single().folder == "archive" }
    }

    @Test
    fun stayingActionsConfirmAndTheMessageMenuReachesTheServer() {
        open(Q3, "t-q3")
        val travel = server.labels(ANA).first { it.name == "Travel" }.id
        more(top = true); tap("Label as")
        shown("Travel")
        tap("Travel")
        shown("Labeled Travel")
        until { thread("t-q3").all { travel in it.labels } }
        more(top = true); tap("Not important")
        shown("Marked as not important")
        assertTrue(thread("t-q3").last().important)
        more(top = false); tap("Star")
        until { thread("t-q3").last().starred }
        more(top = false); tap("Block bo@velrevik.example")
        shown("Blocked bo@velrevik.example")
        assertEquals(setOf("bo@velrevik.example"), server.blocked(ANA))
        // Still open; unread from here leaves it.
        more(top = false); tap("Mark unread from here")
        until { !thread("t-q3").last().read && thread("t-q3").first().read }
        shown("Symbols")
    }

    private companion object {
        const val ANA = "ana@velrevik.example"
        const val Q3 = "Q3 planning  (3)"
    }
}
