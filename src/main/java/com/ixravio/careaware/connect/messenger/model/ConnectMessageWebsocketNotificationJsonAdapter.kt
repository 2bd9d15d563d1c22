/*
 * Converts ConnectMessageWebsocketNotification to and from JSON with Moshi, matching the six
 * property names by their index in options. fromJson accepts the fields in any order, skips
 * unknown names, and records in a bit mask which parameters were actually read. toJson always
 * writes all six names, including those whose values are null. When some fields are absent, the
 * object is built through the class's synthetic default-arguments constructor, which is found by
 * reflection once and then cached.
 */
package com.ixravio.careaware.connect.messenger.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class ConnectMessageWebsocketNotificationJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ConnectMessageWebsocketNotification>() {
    /**
     * The index of each name here is what selectName returns, so this order must match the when
     * branches 0 to 5 in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("messageId", "conversationId",
            "fromParticipantId", "fromParticipantName", "priority", "presentationOptions")

    /**
     * A single nullable String adapter serves all four string fields, both when reading and when
     * writing.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
            "messageId")

    /**
     * javaObjectType requests the boxed Integer adapter, so a JSON null priority can be read as
     * null.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
            "priority")

    private val nullableListOfPresentationOptionsAdapter:
            JsonAdapter<List<PresentationOptions>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, PresentationOptions::class.java), emptySet(),
                    "presentationOptions")

    /**
     * Volatile so a constructor cached by one thread is seen by the others; a race between threads
     * only causes the lookup to run twice.
     */
    @Volatile
    private var constructorRef: Constructor<ConnectMessageWebsocketNotification>? = null

    override fun toString(): String = buildString(57) {
        append("GeneratedJsonAdapter(").append("ConnectMessageWebsocketNotification").append(')')
    }

    override fun fromJson(reader: JsonReader): ConnectMessageWebsocketNotification {
        var messageId: String? = null
        var conversationId: String? = null
        var fromParticipantId: String? = null
        var fromParticipantName: String? = null
        var priority: Int? = null
        var presentationOptions: List<PresentationOptions>? = null
        // A set bit marks a parameter that was not read and keeps its default
        var mask: Int = -1

        reader.beginObject()

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    messageId = nullableStringAdapter.fromJson(reader)
                    // Clearing bit 0 marks messageId as read, and branches 1 to 5 clear bits 1 to
                    // 5 the same way, so a field given as JSON null still counts as read.
                    mask = mask and 0xfffffffe.toInt() }
                1 -> {
                    conversationId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffffd.toInt() }
                2 -> {
                    fromParticipantId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffffb.toInt() }
                3 -> {
                    fromParticipantName = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffff7.toInt() }
                4 -> {
                    priority = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0xffffffef.toInt() }
                5 -> {
                    presentationOptions = nullableListOfPresentationOptionsAdapter.fromJson(reader)
                    mask = mask and 0xffffffdf.toInt() }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffffc0 is -1 with bits 0 to 5 cleared, meaning all six fields were present, so the
        // plain constructor is used; if only priority was missing, bit 4 stays set and mask is
        // 0xffffffd0.
        if (mask == 0xffffffc0.toInt()) {
            @Suppress("UNCHECKED_CAST")
            return ConnectMessageWebsocketNotification(messageId,
                    conversationId, fromParticipantId, fromParticipantName, priority,
                    presentationOptions) }
        else {
            @Suppress("DEPRECATION")
            val declaredConstructor = this.constructorRef ?: ConnectMessageWebsocketNotification::class.java.getDeclaredConstructor(
                    String::class.java, String::class.java, String::class.java, String::class.java, Int::class.javaObjectType,
                    List::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            // The trailing null fills the default-constructor marker parameter.
            return declaredConstructor.newInstance(messageId, conversationId, fromParticipantId, fromParticipantName,
                    priority, presentationOptions, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: ConnectMessageWebsocketNotification?) {
        // A null value is rejected; the message points to nullSafe(), which wraps the adapter so
        // that it writes a JSON null instead.
        if (value_ == null) { throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.") }
        writer.beginObject()
        writer.name("messageId")
        nullableStringAdapter.toJson(writer, value_.messageId)
        writer.name("conversationId")
        nullableStringAdapter.toJson(writer, value_.conversationId)
        writer.name("fromParticipantId")
        nullableStringAdapter.toJson(writer, value_.fromParticipantId)
        writer.name("fromParticipantName")
        nullableStringAdapter.toJson(writer, value_.fromParticipantName)
        writer.name("priority")
        nullableIntAdapter.toJson(writer, value_.priority)
        writer.name("presentationOptions")
        nullableListOfPresentationOptionsAdapter.toJson(writer, value_.presentationOptions)
        writer.endObject()
    }
}
