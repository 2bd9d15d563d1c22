/*
 * Converts DeviceAlias to and from a JSON object with three string members, sharing one string
 * adapter for every field. Reading collects each known field into a nullable local as names arrive
 * in any order. An explicit null fails at once, and a missing field fails only after the object
 * closes. Writing refuses a null alias and emits all three fields in a fixed order.
 */
package com.ixravio.careaware.connect.common.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DeviceAliasJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceAlias>() {
  /**
   * selectName returns 0, 1 or 2 for these names in this order, so reordering the strings means
   * reordering the when branches too.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("value", "issuer", "type")
  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "value")

  override fun toString(): String = "GeneratedJsonAdapter(DeviceAlias)"

  override fun fromJson(reader: JsonReader): DeviceAlias {
    reader.beginObject()
    var value_: String? = null
    var issuer: String? = null
    var type: String? = null
    // A repeated name overwrites the earlier value, so the last occurrence wins.
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        0 -> {
          value_ = stringAdapter.fromJson(reader)
          // An explicit JSON null is rejected here instead of being treated as absent.
          if (value_ == null) {
            throw Util.unexpectedNull("value__", "value", reader)
          }
        }
        1 -> {
          issuer = stringAdapter.fromJson(reader)
          if (issuer == null) {
            throw Util.unexpectedNull("issuer", "issuer", reader)
          }
        }
        2 -> {
          type = stringAdapter.fromJson(reader)
          if (type == null) {
            throw Util.unexpectedNull("type", "type", reader)
          }
        }
        else -> {
          // Unknown property: skip both name and value
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, {"value":"a","issuer":"b"} is read to the end and then fails at the type check.
    if (value_ == null) {
      throw Util.missingProperty("value__", "value", reader)
    }
    if (issuer == null) {
      throw Util.missingProperty("issuer", "issuer", reader)
    }
    if (type == null) {
      throw Util.missingProperty("type", "type", reader)
    }
    return DeviceAlias(value = value_, issuer = issuer, type = type)
  }

  override fun toJson(writer: JsonWriter, value_: DeviceAlias?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All three fields are always written, since DeviceAlias has no nullable members.
    writer.beginObject()
    writer.name("value")
    stringAdapter.toJson(writer, value_.value)
    writer.name("issuer")
    stringAdapter.toJson(writer, value_.issuer)
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.endObject()
  }
}
