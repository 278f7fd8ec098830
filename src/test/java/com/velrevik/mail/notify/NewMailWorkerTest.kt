/*
 * Runs NewMailWorker directly, without WorkManager scheduling, against MailServer. Results come
 * from two places: notifications posted through Robolectric's NotificationManager shadow, and
 * per-account baselines in the "velrevik-mail" preferences. Mail is added with deliver between
 * runs. The first run should only record baselines; a later run posts one notification per account
 * and moves each baseline to the newest message. A failed fetch must leave that account's baseline
 * for the next run.
 */
package com.velrevik.mail.notify

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.velrevik.mail.MainActivity
import com.velrevik.stubs.AppHost
import com.velrevik.stubs.MailServer
import com.velrevik.stubs.SampleMessage
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class NewMailWorkerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The file the worker writes: key last_seen_<email> holds the id of the newest message seen
     * for that account.
     */
    private val prefs = app.getSharedPreferences("velrevik-mail", Context.MODE_PRIVATE)
    private lateinit var server: MailServer
    private val accounts = listOf("ana@velrevik.example", "bo@velrevik.example")

    @Before
    fun setUp() {
        server = AppHost.start()
    }

    @After
    fun tearDown() = AppHost.stop()

    /**
     * doWork is called in place and blocks until done.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<NewMailWorker>(app).build().doWork() }

    /**
     * Every notification posted so far, across all runs of the test.
     */
    private fun posted(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun baseline(account: String) = prefs.getString("last_seen_$account", null)

    /**
     * Each message gets its own thread t-<id>, lands in the inbox and is dated now, making it the
     * newest.
     */
    private fun deliver(account: String, id: String, from: String, subject: String) = server.deliver(
        account,
        SampleMessage(
            id = id, threadId = "t-$id", folder = "inbox", fromName = from, fromAddress = "x@example.org",
            to = account, subject = subject, date = Instant.now().toString(),
        ),
    )

    /** The first run only records each account's newest message; a later run reports what came after it. */
    @Test
    fun firstRunRecordsBaselineThenNewMailIsNotifiedPerAccount() {
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertTrue(posted().isEmpty())
        accounts.forEach { assertNotNull(baseline(it)) }

        deliver(accounts[0], "n1", "Carla", "First")
        deliver(accounts[0], "n2", "Dan", "Second")
        deliver(accounts[1], "n3", "Eve", "Hello")
        runWorker()

        // Notifications are keyed by sub text, which holds the account's email; two keys means one
        // per account, not one per message.
        val byAccount = posted().associateBy { it.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString() }
        assertEquals(2, byAccount.size)
        val ana = byAccount.getValue(accounts[0]).extras
        // ANA received n1 and n2: the title counts two and the text shows the newest sender and
        // subject.
        assertEquals("2 new messages", ana.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Dan: Second", ana.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("1 new message", byAccount.getValue(accounts[1]).extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The PendingIntent's saved intent shows that a tap opens MainActivity.
        val tap = shadowOf(byAccount.getValue(accounts[0]).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        // Each baseline moves to that account's newest id.
        assertEquals("n2", baseline(accounts[0]))
        assertEquals("n3", baseline(accounts[1]))
    }

    /** A failed fetch keeps the account's baseline, so the next run still reports its new mail. */
    @Test
    fun failedFetchLeavesTheBaseline() {
        runWorker()
        val before = accounts.associateWith { baseline(it) }
        accounts.forEach { deliver(it, "new-$it", "Carla", "Later") }

        // Only the next messages request fails, so one account's fetch fails and the other's
        // succeeds.
        server.failNext("messages", 500)
        runWorker()
        // single() requires exactly one unchanged baseline; which account failed depends on fetch
        // order, so it is found, not assumed.
        val failed = accounts.single { baseline(it) == before[it] }
        // Only the account that fetched is notified.
        assertEquals(1, posted().size)

        // The next run reports the failed account's mail: its baseline becomes new-<email> and a
        // second notification is posted.
        runWorker()
        assertEquals("new-$failed", baseline(failed))
        assertEquals(2, posted().size)
    }
}
