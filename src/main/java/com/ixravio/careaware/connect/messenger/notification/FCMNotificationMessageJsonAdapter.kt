/*
 * Reads and writes FCMNotificationMessage as a JSON object holding header and payload objects,
 * handing each to the Moshi adapter for its type. Both properties are non-null, so the absence
 * rules come from errors rather than a mask. An explicit JSON null fails while the field is read,
 * and a missing name fails after the object closes. Unknown names are skipped, and a repeated name
 * keeps its last value.
 */
package com.ixravio.careaware.connect.messenger.notification

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class FCMNotificationMessageJsonAdapter(moshi: Moshi) : JsonAdapter<FCMNotificationMessage>() {
  private val options: JsonReader.Options = JsonReader.Options.of("header", "payload")

  private val fCMMessageHeaderAdapter: JsonAdapter<FCMMessageHeader> =
      moshi.adapter(FCMMessageHeader::class.java, emptySet(), "header")

  private val fCMMessagePayloadAdapter: JsonAdapter<FCMMessagePayload> =
      moshi.adapter(FCMMessagePayload::class.java, emptySet(), "payload")

  /**
   * 44 is 21 prefix characters plus 22 for the class name plus 1.
   */
  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("FCMNotificationMessage").append(')') }

  override fun fromJson(reader: JsonReader): FCMNotificationMessage? {
    var header: FCMMessageHeader? = null
    var payload: FCMMessagePayload? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A null result means the JSON value was null; unexpectedNull throws at once, naming the
        // property and the reader's path.
        0 -> header = fCMMessageHeaderAdapter.fromJson(reader) ?: throw Util.unexpectedNull("header_", "header", reader)
        1 -> payload = fCMMessagePayloadAdapter.fromJson(reader) ?: throw Util.unexpectedNull("payload", "payload", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A local still null here means its name never appeared, so missingProperty throws instead of
    // building the message.
    return FCMNotificationMessage(
        header = header ?: throw Util.missingProperty("header_", "header", reader),
        payload = payload ?: throw Util.missingProperty("payload", "payload", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: FCMNotificationMessage?) {
    // Rejects null; nullSafe() is needed to write a null message.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("header")
    fCMMessageHeaderAdapter.toJson(writer, value_.header)
    writer.name("payload")
    fCMMessagePayloadAdapter.toJson(writer, value_.payload)
    writer.endObject()
  }
}
