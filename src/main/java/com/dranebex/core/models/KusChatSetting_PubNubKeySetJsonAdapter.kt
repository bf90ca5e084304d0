/*
 * Reads and writes KusChatSetting.PubNubKeySet by matching its two string keys through
 * JsonReader.Options. fromJson collects each key into a local variable and skips unknown names,
 * then builds the set once the object closes. toJson writes both keys in a fixed order. A JSON
 * null or a missing key throws rather than giving a partial set.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class KusChatSetting_PubNubKeySetJsonAdapter(moshi: Moshi) : JsonAdapter<KusChatSetting.PubNubKeySet>() {
    /**
     * The index of each name in this list is the case number used in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("publishKey", "subscribeKey")

    /**
     * One String adapter serves both keys.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "publishKey")

    override fun toString(): String = buildString(49) {
        append("GeneratedJsonAdapter(").append("KusChatSetting.PubNubKeySet").append(')')
    }

    override fun fromJson(reader: JsonReader): KusChatSetting.PubNubKeySet {
        var publishKey: String? = null
        var subscribeKey: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 for any other name. A repeated
            // key overwrites the earlier value.
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for a present key throws at once, before the rest of the object
                    // is read.
                    publishKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("publishKey", "publishKey", reader)
                }
                1 -> {
                    subscribeKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subscribeKey", "subscribeKey", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // No property has a default, so the primary constructor is called directly and a missing
        // key fails here.
        return KusChatSetting.PubNubKeySet(
                publishKey = publishKey ?: throw Util.missingProperty("publishKey", "publishKey", reader),
                subscribeKey = subscribeKey ?: throw Util.missingProperty("subscribeKey", "subscribeKey", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: KusChatSetting.PubNubKeySet?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Both keys are always written, publishKey first, whatever order fromJson met them in.
        writer.beginObject()
        writer.name("publishKey")
        stringAdapter.toJson(writer, value.publishKey)
        writer.name("subscribeKey")
        stringAdapter.toJson(writer, value.subscribeKey)
        writer.endObject()
    }
}
