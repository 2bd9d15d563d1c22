/*
 * Converts AlertWebsocketNotificationData to and from a single JSON object with Moshi. The
 * constructor asks the given Moshi for one child adapter per field type, and both fromJson and
 * toJson hand each field to the matching child adapter. Reading sends each key through the options
 * table to a local variable, skips any other key, and builds the data class at the end. Writing
 * emits all twelve keys in the same fixed order.
 */
package com.ixravio.careaware.connect.messenger.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * Moshi adapter for [AlertWebsocketNotificationData]; every field is optional and defaults to null.
 */
class AlertWebsocketNotificationDataJsonAdapter(
        moshi: Moshi
) : JsonAdapter<AlertWebsocketNotificationData>() {
    /**
     * selectName matches keys against this table, and the when branches in fromJson depend on its
     * index order; collapseId, for example, is index 10. Adding or reordering a key means
     * renumbering those branches to match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "alertId",
            "eventType",
            "locationName",
            "timestamp",
            "sourceData",
            "from",
            "to",
            "correlationId",
            "choices",
            "presentationOptions",
            "collapseId",
            "lifecycleStatus"
    )

    /**
     * One instance serves all eight String fields: alertId, eventType, locationName, sourceData,
     * from, correlationId, collapseId and lifecycleStatus.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
            String::class.java, emptySet(), "alertId")

    /**
     * javaObjectType asks for the boxed java.lang.Long adapter rather than primitive long,
     * matching the nullable Long? field.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(
            Long::class.javaObjectType, emptySet(), "timestamp")

    /**
     * Types.newParameterizedType builds the List<String> type at runtime, because a plain class
     * literal cannot carry a generic type argument.
     */
    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> = moshi.adapter(
            Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "to")

    /**
     * The element handling for AlertResponseOption comes from whatever this Moshi instance
     * provides for that type.
     */
    private val nullableListOfAlertResponseOptionAdapter: JsonAdapter<List<AlertResponseOption>?> = moshi.adapter(
            Types.newParameterizedType(List::class.java, AlertResponseOption::class.java), emptySet(), "choices")

    private val nullableListOfPresentationOptionsAdapter: JsonAdapter<List<PresentationOptions>?> = moshi.adapter(
            Types.newParameterizedType(List::class.java, PresentationOptions::class.java), emptySet(), "presentationOptions")

    override fun toString(): String {
        return "GeneratedJsonAdapter(AlertWebsocketNotificationData)"
    }

    /**
     * Each local starts at null, so a key absent from the JSON stays null, and {} yields an
     * instance with every field null; no key is required.
     */
    override fun fromJson(reader: JsonReader): AlertWebsocketNotificationData? {
        var alertId: String? = null
        var eventType: String? = null
        var locationName: String? = null
        var timestamp: Long? = null
        var sourceData: String? = null
        var from: String? = null
        var to: List<String>? = null
        var correlationId: String? = null
        var choices: List<AlertResponseOption>? = null
        var presentationOptions: List<PresentationOptions>? = null
        var collapseId: String? = null
        var lifecycleStatus: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 when the key is not in the
            // table. If the input repeats a key, the later value overwrites the earlier one.
            when (reader.selectName(options)) {
                0 -> alertId = nullableStringAdapter.fromJson(reader)
                1 -> eventType = nullableStringAdapter.fromJson(reader)
                2 -> locationName = nullableStringAdapter.fromJson(reader)
                3 -> timestamp = nullableLongAdapter.fromJson(reader)
                4 -> sourceData = nullableStringAdapter.fromJson(reader)
                5 -> from = nullableStringAdapter.fromJson(reader)
                6 -> to = nullableListOfStringAdapter.fromJson(reader)
                7 -> correlationId = nullableStringAdapter.fromJson(reader)
                8 -> choices = nullableListOfAlertResponseOptionAdapter.fromJson(reader)
                9 -> presentationOptions = nullableListOfPresentationOptionsAdapter.fromJson(reader)
                10 -> collapseId = nullableStringAdapter.fromJson(reader)
                11 -> lifecycleStatus = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipName drops the unmatched key, and skipValue then discards its whole
                    // value, nested arrays and objects included, so extra fields do not stop the
                    // parse.
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace, which leaves the reader just past this object for a caller
        // that reads on.
        reader.endObject()

        return AlertWebsocketNotificationData(
                alertId = alertId,
                eventType = eventType,
                locationName = locationName,
                timestamp = timestamp,
                sourceData = sourceData,
                from = from,
                to = to,
                correlationId = correlationId,
                choices = choices,
                presentationOptions = presentationOptions,
                collapseId = collapseId,
                lifecycleStatus = lifecycleStatus
        )
    }

    /**
     * Each property name is written, then its value through the child adapter. Whether a null
     * value shows up as JSON null is left to that adapter and the writer's settings.
     */
    override fun toJson(writer: JsonWriter, value_: AlertWebsocketNotificationData?) {
        if (value_ == null) {
            // This adapter writes only instances; wrapping it with nullSafe() lets a null
            // top-level value be written as JSON null instead.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Inside with, name(...) calls writer.name, and each name must be followed by its value
        // before the next name is written.
        with(writer) {
            name("alertId")
            nullableStringAdapter.toJson(this, value_.alertId)
            name("eventType")
            nullableStringAdapter.toJson(this, value_.eventType)
            name("locationName")
            nullableStringAdapter.toJson(this, value_.locationName)
            name("timestamp")
            nullableLongAdapter.toJson(this, value_.timestamp)
            name("sourceData")
            nullableStringAdapter.toJson(this, value_.sourceData)
            name("from")
            nullableStringAdapter.toJson(this, value_.from)
            name("to")
            nullableListOfStringAdapter.toJson(this, value_.to)
            name("correlationId")
            nullableStringAdapter.toJson(this, value_.correlationId)
            name("choices")
            nullableListOfAlertResponseOptionAdapter.toJson(this, value_.choices)
            name("presentationOptions")
            nullableListOfPresentationOptionsAdapter.toJson(this, value_.presentationOptions)
            name("collapseId")
            nullableStringAdapter.toJson(this, value_.collapseId)
            name("lifecycleStatus")
            nullableStringAdapter.toJson(this, value_.lifecycleStatus)
        }
        // Must stay paired with the beginObject above so the writer's nesting is closed.
        writer.endObject()
    }
}
