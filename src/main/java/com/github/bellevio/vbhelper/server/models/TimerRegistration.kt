package com.github.bellevio.vbhelper.server.models

import kotlinx.serialization.Serializable

/**
 * A timer the app registers: at expiresAtEpochSeconds, title and message are pushed to pushEndpoint.
 */
@Serializable
data class TimerRegistration(
    val id: String,
    val expiresAtEpochSeconds: Long,
    val pushEndpoint: String,
    val title: String,
    val message: String,
)
