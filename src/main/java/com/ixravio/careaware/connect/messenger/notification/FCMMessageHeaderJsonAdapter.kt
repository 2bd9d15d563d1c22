/*
 * Converts FCMMessageHeader to and from a JSON object with Moshi, handing each field to a nullable
 * adapter taken from the Moshi instance at construction. fromJson accepts names in any order,
 * skips unknown ones, and records in a bit mask which fields were present. That mask picks either
 * the primary constructor or a reflectively found one that applies defaults, which is cached after
 * first use.
 */
package com.ixravio.careaware.connect.messenger.notification

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FCMMessageHeaderJsonAdapter(moshi: Moshi) : JsonAdapter<FCMMessageHeader>() {
  /**
   * selectName returns a field's index in this list, or -1 for any other name, so the order must
   * match the when branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "priority", "to")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "id")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "priority")

  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "to")

  /**
   * Stays null until a header lacking a field is read. Concurrent readers may each look it up
   * once, then reuse it.
   */
  @Volatile
  private var constructorRef: Constructor<FCMMessageHeader>? = null

  /**
   * The capacity hint 38 is the exact length: 21 for the prefix, 16 for the class name, 1 for the
   * parenthesis.
   */
  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("FCMMessageHeader").append(')') }

  override fun fromJson(reader: JsonReader): FCMMessageHeader? {
    var id: String? = null
    var priority: Int? = null
    var to: List<String>? = null
    // Every bit starts set. Reading a field clears its bit even when the JSON value is null, so a
    // bit still set means the name never appeared.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          priority = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          to = nullableListOfStringAdapter.fromJson(reader)
          mask0 = mask0 and 4.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -8 is -1 with bits 1, 2 and 4 cleared, so all three fields were read. For {"id":"a"} mask0
    // is -2 instead, and the constructor gives priority and to their defaults.
    return if (mask0 == -8) {
      FCMMessageHeader(id, priority, to)
    } else {
      val localConstructor: Constructor<FCMMessageHeader> =
          this.constructorRef ?: FCMMessageHeader::class.java.getDeclaredConstructor(String::class.java,
          Int::class.javaObjectType, List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The mask tells the constructor which arguments to replace with defaults; the trailing null
      // fills the marker parameter.
      localConstructor.newInstance(id, priority, to, mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: FCMMessageHeader?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Every name is written, but Moshi drops a null value with its name unless the writer
    // serializes nulls.
    writer.name("id")
    nullableStringAdapter.toJson(writer, value_.id)
    writer.name("priority")
    nullableIntAdapter.toJson(writer, value_.priority)
    writer.name("to")
    nullableListOfStringAdapter.toJson(writer, value_.to)
    writer.endObject()
  }
}
