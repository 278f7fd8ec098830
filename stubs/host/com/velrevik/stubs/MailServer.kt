// Stands in for the Velrevik mail backend: the /api endpoints of MailApi, LabelsApi, push registration,
// sign-in challenges and the self-update, over every account's mailbox held in memory.
package com.velrevik.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DateTimeException
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The mail backend's stand-in: an HTTP server on 127.0.0.1 seeded from [data]. Requests carry
 * `Authorization: Bearer <token>`, the token of one of the data's accounts; the state lives as
 * long as the server.
 */
class MailServer(private val data: SampleData = SampleData.load()) {

    /** One account's mailbox. */
    private class Box(val account: SampleAccount) {
        val messages = account.messages.toMutableList()
        val labels = account.labels.toMutableList()
        val pushTokens = mutableListOf<String>()
        val blocked = mutableSetOf<String>()
    }

    private class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = JSON_TYPE)

    private val lock = Any()
    private val boxes = data.accounts.associate { it.email to Box(it) }
    private val answers = LinkedHashMap<String, Int>()
    private val failures = mutableListOf<Pair<String, Int>>()
    private var nextId = 1
    private var server: HttpServer? = null

    /** Starts serving on [port] (0 picks a free one) and returns the base URL, `http://127.0.0.1:<port>`. */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/api/") { handle(it) }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}"
    }

    fun close() {
        server?.stop(0)
        server = null
    }

    // ── for tests: the current state ──────────────────────────────────────

    fun messages(account: String): List<SampleMessage> = synchronized(lock) { box(account).messages.toList() }

    fun labels(account: String): List<SampleLabel> = synchronized(lock) { box(account).labels.toList() }

    fun pushTokens(account: String): List<String> = synchronized(lock) { box(account).pushTokens.toList() }

    fun blocked(account: String): Set<String> = synchronized(lock) { box(account).blocked.toSet() }

    /** The last number answered per challenge id (-1 for a deny). */
    fun challengeAnswers(): Map<String, Int> = synchronized(lock) { answers.toMap() }

    /** New mail arrives in [account]'s mailbox. */
    fun deliver(account: String, message: SampleMessage) {
        synchronized(lock) { box(account).messages += message }
    }

    /** The next request whose path contains [path] answers [status]. */
    fun failNext(path: String, status: Int) {
        synchronized(lock) { failures += path to status }
    }

    private fun box(account: String) = boxes.getValue(account)

    // ── HTTP ──────────────────────────────────────────────────────────────

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val body = exchange.requestBody.readBytes().decodeToString()
            synchronized(lock) { route(exchange, body) }
        } catch (e: IllegalArgumentException) {
            fail(400, e.message)
        } catch (e: DateTimeException) {
            fail(400, e.message)
        } catch (e: Exception) {
            fail(500, e.toString())
        }
        exchange.responseHeaders.set("Content-Type", reply.type)
        if (reply.body.isEmpty()) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
            exchange.responseBody.write(reply.body)
        }
        exchange.close()
    }

    private fun route(exchange: HttpExchange, body: String): Reply {
        val path = exchange.requestURI.path
        failures.firstOrNull { path.contains(it.first) }?.let {
            failures.remove(it)
            return fail(it.second, "failNext")
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val box = boxes.values.firstOrNull { it.account.token == token } ?: return fail(401, "unknown token")
        val seg = path.removePrefix("/api/").trimEnd('/').split('/')
        val method = exchange.requestMethod
        val req by lazy { Json.parseToJsonElement(body).jsonObject }
        fun at(m: String, vararg parts: String) =
            m == method && seg.size == parts.size && parts.indices.all { parts[it] == "*" || parts[it] == seg[it] }

        return when {
            at("GET", "messages") -> {
                val query = params(exchange.requestURI.rawQuery)
                ok(JsonArray(box.list(query["folder"] ?: "inbox", query["q"]).map { box.json(it) }))
            }
            at("GET", "folders", "counts") -> ok(buildJsonObject {
                put("unread", buildJsonObject {
                    FOLDERS.forEach { key -> put(key, box.list(key, null).count { !it.read }) }
                })
            })
            at("GET", "threads", "*") -> box.messages.filter { it.threadId == seg[1] }
                .sortedBy { Instant.parse(it.date) }
                .takeIf { it.isNotEmpty() }?.let { thread -> ok(JsonArray(thread.map { box.json(it) })) }
                ?: fail(404, "no thread ${seg[1]}")
            at("GET", "messages", "*", "content") -> box.messages.firstOrNull { it.id == seg[1] }
                ?.let { ok(buildJsonObject { put("text", it.text); put("html", it.html) }) }
                ?: fail(404, "no message ${seg[1]}")
            at("POST", "threads", "*", "read") -> box.updateThread(seg[1]) { it.copy(read = true) }
            at("POST", "threads", "*", "mute") -> box.updateThread(seg[1]) { it.copy(muted = true) }
            at("POST", "messages", "send") -> send(box, req)
            at("POST", "messages", "*", "read") -> {
                val read = req.str("read").toBooleanStrict()
                box.update(seg[1]) { it.copy(read = read) }
            }
            at("POST", "messages", "*", "star") -> box.update(seg[1]) { it.copy(starred = !it.starred) }
            at("POST", "messages", "*", "important") -> box.update(seg[1]) { it.copy(important = !it.important) }
            at("POST", "messages", "*", "move") -> {
                val folder = req.str("folder")
                box.update(seg[1]) { it.copy(folder = folder) }
            }
            at("POST", "messages", "*", "snooze") -> {
                val until = Instant.parse(req.str("until")).toString()
                box.update(seg[1]) { it.copy(snoozedUntil = until) }
            }
            at("DELETE", "messages", "*") -> {
                val message = box.messages.firstOrNull { it.id == seg[1] } ?: return fail(404, "no message ${seg[1]}")
                // A message already in the trash is deleted for good.
                if (message.folder != "trash") return box.update(message.id) { it.copy(folder = "trash") }
                box.messages.remove(message)
                DONE
            }
            at("POST", "senders", "block") -> {
                val sender = req.str("email")
                box.blocked += sender
                box.messages.replaceAll {
                    if (it.fromAddress.equals(sender, ignoreCase = true)) it.copy(folder = "spam") else it
                }
                DONE
            }
            at("GET", "labels") -> ok(JsonArray(box.labels.map { label ->
                buildJsonObject {
                    put("id", label.id)
                    put("name", label.name)
                    put("color", label.color)
                    put("count", box.messages.count { !it.read && label.id in it.labels })
                }
            }))
            at("POST", "labels") -> createLabel(box, req.str("name").trim('/'))
            at("POST", "labels", "*", "apply") -> {
                val label = box.labels.firstOrNull { it.id.toString() == seg[1] }
                    ?: return fail(404, "no label ${seg[1]}")
                box.update(req.str("messageId")) {
                    if (label.id in it.labels) it else it.copy(labels = it.labels + label.id)
                }
            }
            at("POST", "push", "register") -> {
                val pushToken = req.str("token")
                if (pushToken !in box.pushTokens) box.pushTokens += pushToken
                DONE
            }
            at("POST", "auth", "device-prompt", "respond") -> {
                val id = req.str("challengeId")
                val challenge = data.challenges.firstOrNull { it.id == id && it.account == box.account.email }
                    ?: return fail(404, "no challenge $id")
                val number = req.str("number").toInt()
                answers[id] = number
                if (number == -1 || number == challenge.number) DONE else fail(409, "wrong number")
            }
            at("GET", "update", "latest") -> data.update?.let {
                ok(buildJsonObject {
                    put("versionCode", it.versionCode)
                    put("versionName", it.versionName)
                    put("url", "http://${exchange.requestHeaders.getFirst("Host")}/api/update/package")
                })
            } ?: fail(404, "no update")
            at("GET", "update", "package") -> data.update
                ?.let { Reply(200, it.packageText.encodeToByteArray(), "application/vnd.android.package-archive") }
                ?: fail(404, "no update")
            else -> fail(404, "no endpoint $method $path")
        }
    }

    // ── the mailbox's work ────────────────────────────────────────────────

    /** A folder key's messages (optionally matching [query]), newest first. */
    private fun Box.list(key: String, query: String?): List<SampleMessage> {
        val now = Instant.now()
        return messages.filter { m ->
            when {
                key == "inbox" -> m.folder == "inbox" && m.snoozedUntil?.let { Instant.parse(it) > now } != true
                key == "starred" -> m.starred && m.folder != "trash" && m.folder != "spam"
                key.startsWith("label:") -> key.removePrefix("label:").toIntOrNull() in m.labels &&
                    m.folder != "trash" && m.folder != "spam"
                else -> m.folder == key
            } && (query == null || listOf(m.subject, bodyText(m), m.fromName, m.fromAddress).any {
                it.contains(query.trim(), ignoreCase = true)
            })
        }.asReversed().sortedByDescending { Instant.parse(it.date) }
    }

    private fun Box.json(m: SampleMessage) = buildJsonObject {
        put("id", m.id)
        put("threadId", m.threadId)
        put("senderLabel", m.fromName.ifBlank { m.fromAddress })
        put("senderAddress", m.fromAddress)
        put("messageId", m.messageId)
        put("subject", m.subject)
        put("snippet", bodyText(m).replace(SPACES, " ").trim().take(100))
        put("date", m.date)
        put("isRead", m.read)
        put("isStarred", m.starred)
        put("threadCount", messages.count { it.threadId == m.threadId })
        put("category", m.category)
    }

    private fun Box.update(id: String, change: (SampleMessage) -> SampleMessage): Reply {
        val i = messages.indexOfFirst { it.id == id }
        if (i < 0) return fail(404, "no message $id")
        messages[i] = change(messages[i])
        return DONE
    }

    private fun Box.updateThread(threadId: String, change: (SampleMessage) -> SampleMessage): Reply {
        if (messages.none { it.threadId == threadId }) return fail(404, "no thread $threadId")
        messages.replaceAll { if (it.threadId == threadId) change(it) else it }
        return DONE
    }

    /** Into the sender's Sent and, when the recipient is an account here, unread into its Inbox. */
    private fun send(box: Box, request: JsonObject): Reply {
        val id = "m${nextId++}"
        val sent = SampleMessage(
            id = id,
            threadId = request.strOrNull("threadId") ?: "t-$id",
            folder = "sent",
            fromName = box.account.name,
            fromAddress = box.account.email,
            to = request.str("to").trim(),
            subject = request.strOrNull("subject").orEmpty(),
            date = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString(),
            text = request.strOrNull("body").orEmpty(),
            messageId = "<$id@velrevik.example>",
            inReplyTo = request.strOrNull("inReplyTo"),
            read = true,
        )
        box.messages += sent
        boxes.values.firstOrNull { it.account.email.equals(sent.to, ignoreCase = true) }
            ?.let { it.messages += sent.copy(id = "m${nextId++}", folder = "inbox", read = false) }
        return ok(box.json(sent))
    }

    /** Creates [name] and each missing parent ("A/B" also makes "A"); new ids follow the highest. */
    private fun createLabel(box: Box, name: String): Reply {
        require(name.isNotBlank()) { "blank label name" }
        if (box.labels.any { it.name == name }) return fail(409, "label $name exists")
        val parts = name.split('/')
        for (depth in 1..parts.size) {
            val path = parts.take(depth).joinToString("/")
            if (box.labels.none { it.name == path }) {
                box.labels += SampleLabel((box.labels.maxOfOrNull { it.id } ?: 0) + 1, path)
            }
        }
        val label = box.labels.last()
        return Reply(201, encode(buildJsonObject { put("id", label.id); put("name", label.name) }))
    }

    private fun bodyText(m: SampleMessage) = m.text ?: m.html?.replace(TAGS, " ").orEmpty()

    private fun JsonObject.strOrNull(key: String) = this[key]?.jsonPrimitive?.contentOrNull

    private fun JsonObject.str(key: String) = requireNotNull(strOrNull(key)) { "missing $key" }

    private fun params(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "")
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }

    private fun ok(element: JsonElement) = Reply(200, encode(element))

    private fun fail(status: Int, message: String?) =
        Reply(status, encode(buildJsonObject { put("error", message) }))

    private fun encode(element: JsonElement) =
        Json.encodeToString(JsonElement.serializer(), element).encodeToByteArray()

    private companion object {
        const val JSON_TYPE = "application/json; charset=utf-8"
        val DONE = Reply(204)
        val FOLDERS = listOf("inbox", "starred", "sent", "drafts", "spam", "trash")
        val TAGS = Regex("<[^>]*>")
        val SPACES = Regex("\\s+")
    }
}

/** Runs the stand-in alone: `[port] [data file]`, by default 8080 and stubs/sample-mailbox.json. */
fun main(args: Array<String>) {
    val server = MailServer(SampleData.load(args.getOrElse(1) { SampleData.SAMPLE_FILE }))
    val url = server.start(args.getOrNull(0)?.toInt() ?: 8080)
    println("Velrevik mail backend stand-in: $url/api (run the app with -Dvelrevik.api=$url)")
    Thread.currentThread().join()
}
