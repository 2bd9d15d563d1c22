/*
 * Holds the fields read from a websocket message's metadata; every field is optional and defaults
 * to null.
 */
package com.ixravio.careaware.connect.messenger.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class ConnectMessageWebsocketNotification(
    val messageId: String? = null,
    val conversationId: String? = null,
    val fromParticipantId: String? = null,
    val fromParticipantName: String? = null,
    val priority: Int? = null,
    val presentationOptions: List<PresentationOptions>? = null
)
