/*
 * Holds the title and message that are serialized into a push notification's JSON body.
 */
package com.github.bellevio.vbhelper.server.push

import kotlinx.serialization.Serializable

@Serializable
data class PushNotification(
    val title: String,
    val message: String,
)
