/*
 * Immutable record of three required strings; Moshi generates its JSON adapter.
 */
package com.ixravio.careaware.connect.common.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceAlias(val value: String,
                       val issuer: String,
                       val type: String)
