package com.ixravio.careaware.connect.common.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DeviceAliasJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceAlias>() {
  /**
   * The option indexes 0, 1 and 2 must stay in step with the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("value", "issuer", "type")
  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "value")

  override fun toString(): String {
    // 33 is the exact length of the returned name, so the builder never resizes.
    val capacity = 33
    val sb: StringBuilder = StringBuilder(capacity)
    val str = "GeneratedJsonAdapter(DeviceAlias)"
    return sb.append(str).toString()
  }

  override fun fromJson(reader: JsonReader): DeviceAlias {
    reader.beginObject()
    var value_: String? = null
    var issuer: String? = null
    var type: String? = null
    while (reader.hasNext()) {
      // selectName gives -1 for a name not in options, which falls to the else branch.
      val index = reader.selectName(this.options)
      when (index) {
        0 -> {
          value_ = stringAdapter.fromJson(reader)
          // An explicit JSON null fails here at once, while a missing key is caught only after the
          // whole object is read.
          if (value_ == null) {
            val propertyName = "value__"
            throw Util.unexpectedNull(propertyName, "value", reader)
          }
        }
        1 -> {
          issuer = stringAdapter.fromJson(reader)
          if (issuer == null) {
            val propertyName = "issuer"
            throw Util.unexpectedNull(propertyName, "issuer", reader)
          }
        }
        2 -> {
          type = stringAdapter.fromJson(reader)
          if (type == null) {
            val propertyName = "type"
            throw Util.unexpectedNull(propertyName, "type", reader)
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
    // Absent keys can only be detected here, after endObject, because the keys may arrive in any
    // order.
    if (value_ == null) {
      val propertyName = "value__"
      throw Util.missingProperty(propertyName, "value", reader)
    }
    if (issuer == null) {
      val propertyName = "issuer"
      throw Util.missingProperty(propertyName, "issuer", reader)
    }
    if (type == null) {
      val propertyName = "type"
      throw Util.missingProperty(propertyName, "type", reader)
    }
    return DeviceAlias(value = value_, issuer = issuer, type = type)
  }

  override fun toJson(writer: JsonWriter, value_: DeviceAlias?) {
    if (value_ == null) {
      val message = "value_ was null! Wrap in .nullSafe() to write nullable values."
      throw NullPointerException(message)
    }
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
