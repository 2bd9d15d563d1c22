/*
 * Reads and writes FCMMessagePayload as a JSON object through Moshi, with one adapter shared by
 * the three string fields and another for the presentation options list. fromJson walks the
 * object's names, stores each recognized value, skips the rest, and clears one mask bit per field
 * seen. If every field appeared it calls the primary constructor. Otherwise it calls a constructor
 * that fills absent fields with their defaults; that constructor is found by reflection once and
 * reused. toJson writes the four fields in declaration order.
 */
package com.ixravio.careaware.connect.messenger.notification

import com.ixravio.careaware.connect.messenger.model.PresentationOptions
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FCMMessagePayloadJsonAdapter(moshi: Moshi) : JsonAdapter<FCMMessagePayload>() {
  /**
   * Indexes 0 to 3 here must line up with the when branches in fromJson; any other name yields -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("conversationId",
      "fromParticipantId", "fromParticipantName", "presentationOptions")

  /**
   * One String adapter serves conversationId, fromParticipantId and fromParticipantName. The
   * "conversationId" argument only names the field Moshi reports.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "conversationId")

  private val nullableListOfPresentationOptionsAdapter: JsonAdapter<List<PresentationOptions>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, PresentationOptions::class.java),
      emptySet(), "presentationOptions")

  /**
   * Volatile so a constructor cached by one thread is seen by others; a race only costs an extra
   * lookup.
   */
  @Volatile
  private var constructorRef: Constructor<FCMMessagePayload>? = null

  /**
   * 39 is 21 prefix characters, 17 for the class name and 1 closing parenthesis.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("FCMMessagePayload").append(')') }

  override fun fromJson(reader: JsonReader): FCMMessagePayload? {
    var conversationId: String? = null
    var fromParticipantId: String? = null
    var fromParticipantName: String? = null
    var presentationOptions: List<PresentationOptions>? = null
    // Bits 1, 2, 4 and 8 track the four fields. A duplicate name overwrites the earlier value and
    // leaves the mask unchanged.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          conversationId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          fromParticipantId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          fromParticipantName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          presentationOptions = nullableListOfPresentationOptionsAdapter.fromJson(reader)
          mask0 = mask0 and 8.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -16 is -1 with the low four bits cleared, so every field was seen. For
    // {"conversationId":"c","fromParticipantName":"n"} the mask is -6, bits 2 and 8 remain set,
    // and fromParticipantId and presentationOptions take defaults.
    return if (mask0 == -16) {
      FCMMessagePayload(conversationId, fromParticipantId, fromParticipantName, presentationOptions)
    } else {
      val localConstructor: Constructor<FCMMessagePayload> =
          this.constructorRef ?: FCMMessagePayload::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The argument order must match the parameter types in the lookup above: the four fields,
      // the mask, then null for the marker.
      localConstructor.newInstance(conversationId, fromParticipantId, fromParticipantName,
          presentationOptions, mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: FCMMessagePayload?) {
    // Fails fast on a null value; nullSafe() wraps the adapter so a null payload is written as
    // JSON null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("conversationId")
    nullableStringAdapter.toJson(writer, value_.conversationId)
    writer.name("fromParticipantId")
    nullableStringAdapter.toJson(writer, value_.fromParticipantId)
    writer.name("fromParticipantName")
    nullableStringAdapter.toJson(writer, value_.fromParticipantName)
    writer.name("presentationOptions")
    nullableListOfPresentationOptionsAdapter.toJson(writer, value_.presentationOptions)
    writer.endObject()
  }
}
