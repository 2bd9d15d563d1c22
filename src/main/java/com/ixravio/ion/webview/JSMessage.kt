package com.ixravio.ion.webview

import com.google.gson.JsonObject

/**
 * A message received from the web view's websocket: its id and the JSON metadata it carries.
 */
class JSMessage(val messageId: String?, val metaData: JsonObject)
