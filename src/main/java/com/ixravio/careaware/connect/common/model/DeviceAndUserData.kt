/*
 * Holds optional feedback text and an optional metadata map; either may be null.
 */
package com.ixravio.careaware.connect.common.model

data class DeviceAndUserData(val feedback: String?,
                             val metaData: Map<String, Any>?)
