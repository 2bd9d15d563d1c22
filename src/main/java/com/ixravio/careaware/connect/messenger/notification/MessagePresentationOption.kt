package com.ixravio.careaware.connect.messenger.notification

import com.squareup.moshi.JsonClass

/**
 * A key and value pair that tells how a message is presented, such as its "sound". Moshi reads and
 * writes it through MessagePresentationOptionJsonAdapter, and both fields are required.
 */
@JsonClass(generateAdapter = true)
data class MessagePresentationOption(val key: String, val value: String)
