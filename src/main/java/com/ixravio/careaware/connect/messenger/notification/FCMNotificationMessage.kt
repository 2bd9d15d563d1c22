/*
 * Pairs a required header with a required payload; neither may be null.
 */
package com.ixravio.careaware.connect.messenger.notification

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FCMNotificationMessage(
        val header: FCMMessageHeader,
        val payload: FCMMessagePayload
)
