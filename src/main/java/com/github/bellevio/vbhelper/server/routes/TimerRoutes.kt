/*
 * Exposes a versioned HTTP API for creating, cancelling and listing timers held by a
 * TimerScheduler, plus a health check. Each handler makes one scheduler call and turns its outcome
 * into a map reply with a status code.
 */
package com.github.bellevio.vbhelper.server.routes

import com.github.bellevio.vbhelper.server.models.TimerRegistration
import com.github.bellevio.vbhelper.server.scheduler.TimerScheduler
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlin.reflect.typeOf

fun Route.timerRoutes(scheduler: TimerScheduler) {
    route("/api/v1") {
        get("/health") {
            call.respond(mapOf("status" to "ok"))
        }

        post("/timers") {
            // An empty body throws the same exception as a body that can't be converted, so no
            // timer is scheduled from empty input.
            val registration = call.receiveNullable<TimerRegistration>() ?: throw CannotTransformContentToTypeException(typeOf<TimerRegistration>())
            scheduler.scheduleTimer(registration)
            // The status is set before respond, so the reply is 201 rather than the default 200.
            call.response.status(HttpStatusCode.Created)
            call.respond(mapOf("id" to registration.id, "status" to "scheduled"))
        }

        delete("/timers/{id}") {
            val id = call.parameters["id"] ?: run {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(mapOf("error" to "Missing timer id"))
                return@delete
            }
            // The boolean from cancelTimer picks the reply: true answers 200 with the id, and
            // false answers 404.
            if (scheduler.cancelTimer(id)) {
                call.respond(mapOf("id" to id, "status" to "cancelled"))
            } else {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(mapOf("error" to "Timer not found"))
            }
        }

        get("/timers") {
            // When the endpoint query parameter is absent, null is passed to getActiveTimers
            // unchanged.
            val endpoint = call.request.queryParameters["endpoint"]
            call.respond(scheduler.getActiveTimers(endpoint))
        }
    }
}
