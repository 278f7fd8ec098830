/*
 * Drives MainActivity's inbox against MailServer: list contents and styling, drawer views and
 * label creation, theme choice, search and its debounce, and star and read. Each test starts the
 * host and waits for the RE_Q3 row before acting. Checks read visible text, semantics such as
 * content descriptions and parent text, the text style taken from a node's layout result, and the
 * server's copies of messages and labels. The subject constants include the thread's message count
 * after two spaces, as the rows show it.
 */
package com.velrevik.mail.ui.inbox

import android.content.Context
import android.os.Looper
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.mail.MainActivity
import com.velrevik.mail.data.ThemeMode
import com.velrevik.mail.data.ThemePreference
import com.velrevik.stubs.AppHost
import com.velrevik.stubs.MailServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The inbox list, drawer, theme, search, star and mark read through MainActivity against the stub
 * server; ana (listed first) is the active account.
 */
@RunWith(AndroidJUnit4::class)
class InboxFlowsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: MailServer
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        server = AppHost.start()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        shown(RE_Q3)
    }

    @After
    fun tearDown() {
        scenario.close()
        AppHost.stop()
    }

    /**
     * Exact, not substring, match; waits up to ten seconds.
     */
    private fun shown(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Passes once no node shows the text, within ten seconds.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Opens the drawer through its Folders description and scrolls the row into view, as the
     * drawer's list can run past the screen.
     */
    private fun drawerTo(row: String) {
        compose.onNodeWithContentDescription("Folders").performClick()
        // The title may repeat the row's text; the drawer's rows are the clickable ones.
        compose.onNode(hasText(row) and hasClickAction()).performScrollTo().performClick()
    }

    /**
     * Asks the node's GetTextLayoutResult action to fill the list and returns the style it laid
     * out with, giving weight and color. The unmerged tree targets the text node itself, not the
     * row that merges it.
     */
    private fun style(text: String): TextStyle {
        val out = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action!!(out)
        return out[0].layoutInput.style
    }

    /**
     * Star and Unstar name the icon's current state; the parent text ties the icon to one row.
     */
    private fun rowStar(description: String, subject: String) =
        compose.onNode(hasContentDescription(description) and hasParent(hasText(subject, substring = true)))

    /**
     * The server's copy; first throws if the id is absent.
     */
    private fun message(account: String, id: String) = server.messages(account).first { it.id == id }

    @Test
    fun inboxListsTheAccountsMail() {
        // The sender name appears on exactly two rows.
        compose.onAllNodesWithText("Bo Lind").assertCountEquals(2)
        shown("Q3 planning  (3)")
        // The two Q3 rows differ in weight: RE_Q3 is SemiBold, the other Normal.
        assertEquals(FontWeight.SemiBold, style(RE_Q3).fontWeight)
        assertEquals(FontWeight.Normal, style("Q3 planning  (3)").fontWeight)
        // NORDLICHT is starred, so its icon offers Unstar; FARES offers Star.
        rowStar("Unstar", NORDLICHT).assertExists()
        rowStar("Star", FARES).assertExists()
    }

    @Test
    fun drawerSwitchesViewsAndCreatesALabel() {
        drawerTo("Promotions")
        // Each view hides the previous one's subject and shows its own.
        gone(RE_Q3); shown(FARES)
        drawerTo("Starred")
        gone(FARES); shown(NORDLICHT); shown("Slides for Friday")
        drawerTo("Travel")
        gone(NORDLICHT); shown(FARES)
        // All inboxes mixes accounts: FEST comes from BO's inbox.
        drawerTo("All inboxes")
        shown(FEST)
        // Top edges in root coordinates; FEST must sit above FARES.
        val top = { t: String -> compose.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top(FEST) < top(FARES))
        drawerTo("Create new label")
        compose.onNode(hasSetTextAction()).performTextInput("Travel/Lisbon")
        click(context.getString(android.R.string.ok))
        // The slash is part of the name as the server stores it.
        compose.waitUntil(10_000) { server.labels(ANA).any { it.name == "Travel/Lisbon" } }
        // Four labels now: collapsed, only the recent one (Travel) is listed, with the toggle.
        shown("Show all (4)")
        compose.onNodeWithText("Work").assertDoesNotExist()
    }

    @Test
    fun themeChoicePersistsAndApplies() {
        // Below 0.5 luminance means dark text on the light theme; after Dark it must pass 0.5.
        assertTrue(style(RE_Q3).color.luminance() < 0.5f)
        drawerTo("More")
        compose.onNodeWithText("Theme").performScrollTo().performClick()
        click("Dark")
        compose.waitUntil(5_000) { style(RE_Q3).color.luminance() > 0.5f }
        // What every start does: the saved choice comes back.
        ThemePreference.load(context)
        assertEquals(ThemeMode.DARK, ThemePreference.mode)
    }

    @Test
    fun searchShowsMatchesAndCloseRestoresTheView() {
        compose.onNodeWithContentDescription("Search mail").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("nordlicht")
        // The search result hides RE_Q3 and shows NORDLICHT.
        gone(RE_Q3); shown(NORDLICHT)
        compose.onNodeWithContentDescription("Close search").performClick()
        shown(RE_Q3)
        // Closed before the debounce has passed: the search it cancels never replaces the view.
        compose.onNodeWithContentDescription("Search mail").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("nordlicht")
        compose.onNodeWithContentDescription("Close search").performClick()
        // Ten steps of 100 ms on the main looper, a second of app time, with short real sleeps for
        // background work; the row must survive each step.
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            compose.onNodeWithText(RE_Q3).assertExists()
        }
    }

    @Test
    fun starAndReadReachTheRowsAccount() {
        drawerTo("All inboxes")
        shown(FEST)
        // FEST starts starred; un-starring from the merged view changes BO's message b4 while ANA
        // stays active.
        rowStar("Unstar", FEST).performClick()
        compose.waitUntil(10_000) { !message(BO, "b4").starred }
        // Opening the row marks b4 read on BO's side.
        click(FEST)
        compose.waitUntil(10_000) { message(BO, "b4").read }
    }

    private companion object {
        const val ANA = "ana@velrevik.example"
        const val BO = "bo@velrevik.example"
        const val RE_Q3 = "Re: Q3 planning  (3)"
        const val NORDLICHT = "Contract draft for Nordlicht  (2)"
        const val FARES = "Spring fares to Lisbon from 49 EUR"
        const val FEST = "Einladung: Sommerfest am 20. Juni"
    }
}
