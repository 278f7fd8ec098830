/*
 * Tests MailApi and LabelsApi end to end against a local MailServer seeded from SampleData. setUp
 * starts the server and publishes its address in the velrevik.api system property. Each test then
 * builds clients through HttpClientFactory with a token provider. tearDown closes every client,
 * stops the server and clears the property. Assertions check both what the API returns and,
 * through server.messages, what the server has stored after writes.
 */
package com.velrevik.core.network

import com.velrevik.core.model.MailFolder
import com.velrevik.core.network.dto.SendRequest
import com.velrevik.stubs.MailServer
import com.velrevik.stubs.SampleData
import io.ktor.client.HttpClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * These are account addresses from the sample data; tokens are looked up by them.
 */
private const val ANA = "ana@velrevik.example"
private const val BO = "bo@velrevik.example"

/**
 * MailApi and LabelsApi against the mail backend's stand-in. The clients use the code's own base
 * URLs (https://…example/api); the `velrevik.api` property points them at the stand-in.
 */
class MailApiTest {
    private lateinit var server: MailServer
    /**
     * Every client a test creates is collected here so tearDown can close it.
     */
    private val clients = mutableListOf<HttpClient>()
    /**
     * Maps each sample account's email to its token, so looking up an address that is not in the
     * data gives a null token.
     */
    private val tokens = SampleData.load().accounts.associate { it.email to it.token }

    @Before fun setUp() {
        server = MailServer()
        // The property is set in setUp, before any test builds a client.
        System.setProperty("velrevik.api", server.start())
    }

    @After fun tearDown() {
        clients.forEach { it.close() }
        server.close()
        System.clearProperty("velrevik.api")
    }

    private fun client(token: String?, baseUrl: String = "https://mail.host.example/api") =
        HttpClientFactory.create(baseUrl) { token }.also { clients += it }

    /**
     * This defaults to ANA. The account chooses the token, so each account sees its own mailbox.
     */
    private fun mail(account: String = ANA) = MailApi(client(tokens[account]))

    @Test fun listsFolderLabelAndQueryNewestFirst() = runBlocking<Unit> {
        val api = mail()
        val inbox = api.list(folderKey = "inbox")
        assertEquals(listOf("a5", "a4", "a3", "a1", "a6", "a7"), inbox.map { it.id })
        val reply = inbox.first { it.id == "a3" }
        // The three values are packed into one string so a single assertion covers the sender
        // label, the thread size and the read flag.
        assertEquals("Bo Lind 3 false", "${reply.senderLabel} ${reply.threadCount} ${reply.isRead}")
        assertEquals("promotions", inbox.first().category)
        // Label folders use the key form label:<id>.
        assertEquals(listOf("a4"), api.list(folderKey = "label:2").map { it.id })
        // The uppercase query still matches, so the search is case-insensitive.
        assertEquals(listOf("a5"), api.list(folderKey = "inbox", query = "LISBON").map { it.id })
        assertEquals(listOf("a4", "a11"), api.list(folderKey = "starred").map { it.id })
        assertEquals(4, api.folderCounts().unreadFor(MailFolder.Inbox))
    }

    @Test fun threadIsOldestFirstAndContentHasTextOrHtml() = runBlocking<Unit> {
        val api = mail()
        assertEquals(listOf("a1", "a2", "a3"), api.thread("t-q3").map { it.id })
        assertTrue(api.content("a3").text!!.contains("wrote:\n> Thursday"))
        // An HTML-only message has a null text and carries its body in html instead.
        val html = api.content("a4")
        assertNull(html.text)
        assertTrue(html.html!!.contains("<b>revised terms</b>"))
    }

    @Test fun starAndReadReachTheServer() = runBlocking<Unit> {
        val api = mail()
        api.toggleStar("a5")
        api.markRead("a5", true)
        api.markThreadRead("t-q3")
        val state = server.messages(ANA).associateBy { it.id }
        // a3 was only touched through markThreadRead, so its read flag shows that the thread-level
        // call reached each message in the thread.
        assertTrue(state.getValue("a5").starred && state.getValue("a5").read && state.getValue("a3").read)
    }

    @Test fun sendLandsInSentAndTheRecipientsInbox() = runBlocking<Unit> {
        mail().send(
            SendRequest(
                to = BO, subject = "Re: Q3 planning", body = "See you then.",
                threadId = "t-q3", inReplyTo = "<q3-3@velrevik.example>",
            ),
        )
        // The sent copy is expected at the end of ANA's stored messages.
        val sent = server.messages(ANA).last()
        assertEquals("sent t-q3 <q3-3@velrevik.example>", "${sent.folder} ${sent.threadId} ${sent.inReplyTo}")
        val arrived = mail(BO).list(folderKey = "inbox").first()
        // A thread count of 4 means the reply joined the existing t-q3 thread on the recipient's
        // side too.
        assertEquals("$ANA See you then. 4", "${arrived.senderAddress} ${arrived.snippet} ${arrived.threadCount}")
        assertFalse(arrived.isRead)
    }

    @Test fun labelsCreateNestedAndApply() = runBlocking<Unit> {
        val labels = LabelsApi(client(tokens[ANA]))
        assertTrue(labels.create("Home/Garden"))
        val listed = labels.list()
        // drop(3) skips the labels that already exist. Creating the nested path also created its
        // parent, so Home gets id 4 and Home/Garden gets id 5.
        assertEquals(listOf("Home" to 4, "Home/Garden" to 5), listed.drop(3).map { it.name to it.id })
        assertEquals(1, listed.first { it.name == "Work" }.count)
        assertTrue(labels.apply(5, "a7"))
        assertEquals(listOf("a7"), mail().list(folderKey = "label:5").map { it.id })
        // An unknown label id surfaces as an ApiException carrying HTTP 404, not as a false
        // return.
        val unknown = runCatching { labels.apply(99, "a7") }.exceptionOrNull() as ApiException
        assertEquals(404, unknown.status)
    }

    @Test fun unknownTokenIsUnauthorized() = runBlocking<Unit> {
        // The server rejects a token it does not know, and ApiException reports this through
        // isUnauthorized.
        val api = MailApi(client("not-a-token", baseUrl = "https://app.example/api"))
        val error = runCatching { api.list(folderKey = "inbox") }.exceptionOrNull() as ApiException
        assertTrue(error.isUnauthorized)
    }
}
