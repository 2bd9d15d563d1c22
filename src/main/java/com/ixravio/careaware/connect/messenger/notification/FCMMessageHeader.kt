/*
 * Holds an optional id, priority and to list, each defaulting to null.
 */
package com.ixravio.careaware.connect.messenger.notification

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FCMMessageHeader(
        val id: String? = null,
        val priority: Int? = null,
        val to: List<String>? = null
)
