/*
 * Carries a conversation id, sender id and name, and presentation options, all optional and
 * defaulting to null.
 */
package com.ixravio.careaware.connect.messenger.notification

import com.ixravio.careaware.connect.messenger.model.PresentationOptions
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FCMMessagePayload(
        val conversationId: String? = null,
        val fromParticipantId: String? = null,
        val fromParticipantName: String? = null,
        val presentationOptions: List<PresentationOptions>? = null
)
