/*
 * Exercises the timer server over HTTP. Most tests run module() inside Ktor's testApplication,
 * register timers with JSON built by timer(), and read them back through listed(). A local
 * Receiver catches pushes in a queue, so a test can wait for a delivery with a timeout or show
 * that none arrives. One test instead starts main in a thread and polls the health endpoint.
 */
package com.github.bellevio.vbhelper.server

import com.github.bellevio.vbhelper.server.push.UnifiedPushSender
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * This is the exact line Receiver records for a push: the content type, a space, then the JSON
 * body, which only matches timers left with the default message "Ready".
 */
private const val PUSH = """application/json {"title":"Tea","message":"Ready"}"""

/** A push endpoint on 127.0.0.1 that records each POST as "content-type body". */
private class Receiver(status: Int = 200) : AutoCloseable {
    val pushes = LinkedBlockingQueue<String>()
    /**
     * Binding port 0 lets the OS pick a free port, read back into url, and the "/" context accepts
     * the /push path along with every other path.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") {
            pushes.add("${it.requestHeaders.getFirst("Content-Type")} ${it.requestBody.readBytes().decodeToString()}")
            // A length of -1 sends no body, and close ends the exchange so the sender receives the
            // status.
            it.sendResponseHeaders(status, -1)
            it.close()
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/push"
    override fun close() = server.stop(0)
}

/**
 * Expiry is now in whole seconds plus inSeconds, so -10 yields a time already past; arguments are
 * inserted unescaped, so they must not contain quotes.
 */
private fun timer(id: String, inSeconds: Long, endpoint: String, message: String = "Ready") =
    """{"id":"$id","expiresAtEpochSeconds":${System.currentTimeMillis() / 1000 + inSeconds},"pushEndpoint":"$endpoint","title":"Tea","message":"$message"}"""

private suspend fun HttpClient.register(body: String) =
    post("/api/v1/timers") { contentType(ContentType.Application.Json); setBody(body) }

private suspend fun HttpClient.listed(endpoint: String? = null) =
    get("/api/v1/timers") { endpoint?.let { parameter("endpoint", it) } }.bodyAsText()

class TimerServerTest {
    @Test
    fun mainStartsOnPortSettingAndAnswersHealth() {
        // A daemon thread is used because main blocks with wait = true.
        thread(isDaemon = true) { main() }
        // Polls up to 100 times, 100 ms apart, because startup is asynchronous; firstNotNullOf
        // throws if every try fails, and the URL expects PORT to be set.
        val health = (1..100).firstNotNullOf {
            runCatching { URL("http://127.0.0.1:${System.getenv("PORT")}/api/v1/health").readText() }
                .getOrElse { Thread.sleep(100); null }
        }
        assertEquals("""{"status":"ok"}""", health)
    }

    @Test
    fun registerAnswersCreatedReplacesSameIdAndRefusesOtherBodies() = testApplication {
        application { module() }
        // Timers 60 seconds out never come due during the test, so the endpoint is never
        // contacted.
        val response = client.register(timer("a", 60, "http://127.0.0.1:9/push", "first"))
        assertEquals(HttpStatusCode.Created, response.status)
        assertEquals("""{"id":"a","status":"scheduled"}""", response.bodyAsText())
        client.register(timer("a", 60, "http://127.0.0.1:9/push", "second"))
        val listed = client.listed()
        // Exactly one "id" holding "second" shows the same id replaced the first timer rather than
        // adding one.
        assertTrue(Regex("\"id\"").findAll(listed).count() == 1 && "second" in listed, listed)
        // A body lacking the required fields is refused with 400.
        assertEquals(HttpStatusCode.BadRequest, client.register("""{"title":"Tea"}""").status)
    }

    @Test
    fun expiredTimerIsPushedAsJsonAndNotListed() = testApplication {
        application { module() }
        Receiver().use { receiver ->
            client.register(timer("soon", 1, receiver.url))
            assertTrue("soon" in client.listed())
            assertEquals(PUSH, receiver.pushes.poll(5, TimeUnit.SECONDS))
            // Removal after delivery may lag the push, so this retries up to 50 times, 100 ms
            // apart, stopping at the first empty list.
            assertTrue((1..50).any { client.listed() == "[]" || run { delay(100); false } })

            // A timer already expired is never listed yet is still pushed.
            client.register(timer("past", -10, receiver.url))
            assertEquals("[]", client.listed())
            assertEquals(PUSH, receiver.pushes.poll(5, TimeUnit.SECONDS))
        }
    }

    @Test
    fun listKeepsOnlyTheGivenEndpoint() = testApplication {
        application { module() }
        client.register(timer("one", 60, "http://127.0.0.1:9/one"))
        client.register(timer("two", 60, "http://127.0.0.1:9/two"))
        assertEquals(2, Regex("\"id\"").findAll(client.listed()).count())
        val filtered = client.listed("http://127.0.0.1:9/two")
        assertTrue("\"two\"" in filtered && "\"one\"" !in filtered, filtered)
    }

    @Test
    fun replacedOrCancelledTimerIsNeverPushedAndUnknownIdIsNotFound() = testApplication {
        application { module() }
        Receiver().use { receiver ->
            client.register(timer("c", 1, receiver.url))
            // The second registration replaces the first, and the delete comes before the
            // one-second expiry, so an empty three-second wait proves neither was pushed.
            client.register(timer("c", 1, receiver.url))
            val response = client.delete("/api/v1/timers/c")
            assertEquals(HttpStatusCode.OK, response.status)
            assertEquals("""{"id":"c","status":"cancelled"}""", response.bodyAsText())
            assertNull(receiver.pushes.poll(3, TimeUnit.SECONDS))

            // The id is already gone, so a second delete answers 404.
            val unknown = client.delete("/api/v1/timers/c")
            assertEquals(HttpStatusCode.NotFound, unknown.status)
            assertEquals("""{"error":"Timer not found"}""", unknown.bodyAsText())
        }
    }

    @Test
    fun failedPushReturnsFalseWithoutThrowing() = runBlocking {
        // Both a 500 answer and an endpoint on port 1 must yield false rather than an exception.
        Receiver(status = 500).use { assertFalse(UnifiedPushSender().sendNotification(it.url, "Tea", "Ready")) }
        assertFalse(UnifiedPushSender().sendNotification("http://127.0.0.1:1/push", "Tea", "Ready"))
    }
}
