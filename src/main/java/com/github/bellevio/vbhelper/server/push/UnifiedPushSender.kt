/*
 * Delivers a push message by encoding a title and message into a JSON body and POSTing it to an
 * endpoint URL the caller gives. Each sender instance builds one OkHttp-backed client and reuses
 * it for every send.
 */
package com.github.bellevio.vbhelper.server.push

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

class UnifiedPushSender {
    private val logger = LoggerFactory.getLogger(UnifiedPushSender::class.java)

    private val client = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(Json { ignoreUnknownKeys = true })
        }
    }

    /**
     * Returns true only for a 2xx response; any thrown exception, such as a network failure or bad
     * endpoint URL, is logged and returned as false instead of propagated; cancellation is rethrown.
     */
    suspend fun sendNotification(endpoint: String, title: String, message: String): Boolean {
        return try {
            // Encoded with the default Json, so a title Hi and a message Ready become
            // {"title":"Hi","message":"Ready"}.
            val payload = Json.encodeToString(
                PushNotification.serializer(),
                PushNotification(title, message),
            )
            val response: HttpResponse = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                setBody(payload)
            }
            // Logged for every response, including non-2xx ones, which are then reported as false.
            logger.info("Push sent to endpoint, status: ${response.status}")
            response.status.isSuccess()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error("Failed to send push notification to $endpoint", e)
            false
        }
    }
}
