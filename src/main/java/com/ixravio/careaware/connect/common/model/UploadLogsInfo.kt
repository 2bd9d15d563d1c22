/*
 * Groups a logging URL, a directory name, a Volley request queue, a metadata map and a device id;
 * none may be null.
 */
package com.ixravio.careaware.connect.common.model

import com.android.volley.RequestQueue

data class UploadLogsInfo(val loggingUrl: String,
                          val baseDirectoryName: String,
                          val queue: RequestQueue,
                          val metaData: Map<String, Any>,
                          val deviceId: String)
