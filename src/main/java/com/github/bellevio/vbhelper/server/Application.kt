/*
 * Starts an embedded Netty server whose module installs JSON content negotiation and mounts the
 * timer routes on a single TimerScheduler that pushes through UnifiedPushSender.
 */
package com.github.bellevio.vbhelper.server

import com.github.bellevio.vbhelper.server.push.UnifiedPushSender
import com.github.bellevio.vbhelper.server.routes.timerRoutes
import com.github.bellevio.vbhelper.server.scheduler.TimerScheduler
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing

fun main() {
    // An unset PORT falls back to 8080, while a non-numeric value makes toInt throw before the
    // server starts.
    val port = System.getenv("PORT")?.toInt() ?: 8080
    embeddedServer(Netty, port = port, module = Application::module).start(wait = true)
}

fun Application.module() {
    install(ContentNegotiation) {
        json()
    }
    val scheduler = TimerScheduler(UnifiedPushSender())
    routing {
        timerRoutes(scheduler)
    }
}
