/*
 * Tests four inbox rules under Robolectric, each on its own: which drawer labels show, how a row's
 * date is formatted, that an earlier view's fetch cannot replace a later one, and how recently
 * used labels are ordered and capped. The compose rule starts no activity, so the drawer test
 * builds its own and stores it in controller. tearDown closes that activity and then stops AppHost
 * after every test, even though only the view-model test starts the host.
 */
package com.velrevik.mail.ui.inbox

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.core.model.Email
import com.velrevik.core.model.FolderCounts
import com.velrevik.core.model.MailFolder
import com.velrevik.core.model.MailLabel
import com.velrevik.mail.data.MailSession
import com.velrevik.mail.data.RecentLabels
import com.velrevik.stubs.AppHost
import com.velrevik.stubs.SampleData
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(AndroidJUnit4::class)
class InboxRulesTest {
    @get:Rule val compose = createEmptyComposeRule()
    /** The activity the test built; closed after it, so that no later test waits on it; the host stops too. */
    private var controller: ActivityController<ComponentActivity>? = null

    @After
    fun tearDown() {
        controller?.close()
        AppHost.stop()
    }

    /** Collapsed: known recent ids in their order, else the first three by name; expanded: all. */
    @Test
    fun drawerLabelsCollapsedRule() {
        // Ids run 1 to 5 in list order, so id 2 is "D" and id 4 is "b"; no label has id 9.
        val labels = listOf("e", "D", "c", "b", "A").mapIndexed { i, n -> MailLabel(i + 1, n) }
        // Id 9 matches no label, so the collapsed drawer shows only D and then b, following the
        // recent order.
        val recent = mutableStateOf(listOf(9, 2, 4))
        val expanded = mutableStateOf(false)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { controller = it }.get().setContent {
            DrawerLabels(labels, recent.value, null, expanded.value, {}, {}, {})
        }
        // Checks every one of the five names, so a label shown by mistake fails as surely as one
        // that is missing.
        fun shows(vararg names: String) = listOf("A", "b", "c", "D", "e").forEach {
            if (it in names) compose.onNodeWithText(it).assertExists() else compose.onNodeWithText(it).assertDoesNotExist()
        }
        shows("D", "b")
        compose.onNodeWithText("Show all (5)").assertExists()
        // With only the unknown id left, the rule falls back to names. The expected A, b, c means
        // names compare without case, because a case-sensitive sort would give A, D, b.
        recent.value = listOf(9)
        // Lets recomposition apply the state change before the nodes are checked.
        compose.waitForIdle()
        shows("A", "b", "c")
        expanded.value = true
        compose.waitForIdle()
        shows("A", "b", "c", "D", "e")
        compose.onNodeWithText("Show less").assertExists()
    }

    @Test
    fun formatRowDateBranches() {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        // Turns a local day and time into the ISO instant string that formatRowDate parses.
        fun at(day: LocalDate, time: LocalTime) = day.atTime(time).atZone(zone).toInstant().toString()
        assertEquals("09:05", formatRowDate(at(today, LocalTime.of(9, 5))))
        // Picks 1 January of this year, or 2 January when today is the 1st, so the date is in this
        // year but is never today.
        val sameYear = today.withDayOfYear(if (today.dayOfYear == 1) 2 else 1)
        assertEquals("Jan ${sameYear.dayOfMonth}", formatRowDate(at(sameYear, LocalTime.NOON)))
        assertEquals("2020-06-15", formatRowDate(at(LocalDate.of(2020, 6, 15), LocalTime.NOON)))
        // Input that does not parse gives an empty string.
        assertEquals("", formatRowDate("yesterday"))
    }

    /**
     * A view picked while the earlier ones still load keeps its own list. No account has a client
     * of its own here, so All inboxes is settled (empty) before the earlier fetches answer.
     */
    @Test
    fun aLaterViewIsNotOverwrittenByAnEarlierOne() {
        AppHost.start()
        val ana = SampleData.load().accounts.first()
        MailSession.start(ana.email, ana.token, ApplicationProvider.getApplicationContext())
        val model = InboxViewModel()
        model.select(MailView.Folder(MailFolder.Starred))
        model.select(MailView.AllInboxes)
        // Idles the main looper inside the wait so that posted callbacks run. Non-empty counts
        // show that the session has reached the server.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); model.state.value.counts != FolderCounts.EMPTY }
        // Drains the looper for about half a second more, so a late Starred answer has time to
        // arrive and would overwrite All inboxes if it were not discarded.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        assertEquals(MailView.AllInboxes to emptyList<Email>(), model.state.value.let { it.view to it.emails })
    }

    /** Most recent first, a repeat moves to the front, eight kept. */
    @Test
    fun recentLabelsOrderAndCap() {
        val context: Context = ApplicationProvider.getApplicationContext()
        (1..9).forEach { RecentLabels.record(context, it) }
        // Repeating 5 moves it to the front rather than adding a second entry.
        RecentLabels.record(context, 5)
        assertEquals(listOf(5, 9, 8, 7, 6, 4, 3, 2), RecentLabels.load(context))
    }
}
