/*
 * Carries one alert notification's fields as read from JSON. Every property is nullable and
 * defaults to null, so any subset of keys still gives an instance. The raw lifecycleStatus string
 * can be mapped by AlertLifecycleStatus.getStatus, which returns INITIAL when nothing matches.
 */
package com.ixravio.careaware.connect.messenger.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AlertWebsocketNotificationData(
        val alertId: String? = null,
        val eventType: String? = null,
        val locationName: String? = null,
        val timestamp: Long? = null,
        val sourceData: String? = null,
        val from: String? = null,
        val to: List<String>? = null,
        val correlationId: String? = null,
        val choices: List<AlertResponseOption>? = null,
        val presentationOptions: List<PresentationOptions>? = null,
        val collapseId: String? = null,
        val lifecycleStatus: String? = null
)
