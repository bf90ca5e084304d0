/*
 * Lets the sealed KusMessageTemplate be read and written by choosing a concrete adapter for each
 * subtype. Reading chooses from the raw templateType field; writing chooses from the runtime
 * class. Moshi supplies the three subtype adapters as parameters to both methods.
 */
package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.models.chat.KusKbDeflectMessageTemplate
import com.dranebex.core.models.chat.KusMLLMessageTemplate
import com.dranebex.core.models.chat.KusMessageTemplate
import com.dranebex.core.models.chat.KusMessageTemplateType
import com.dranebex.core.models.chat.KusQuickReplyMessageTemplate
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

/**
 * Reads a message template as the kind its `templateType` names; an unknown kind is logged and
 * read as no template. Writes each kind with its own adapter.
 */
@Suppress("UNUSED")
internal class KusMessageTemplateJsonAdapter {
    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        quickReplyAdapter: JsonAdapter<KusQuickReplyMessageTemplate>,
        kbDeflectAdapter: JsonAdapter<KusKbDeflectMessageTemplate>,
        mllAdapter: JsonAdapter<KusMLLMessageTemplate>
    ): KusMessageTemplate? {
        // A JSON null reads as null before any type check.
        val jsonRaw = jsonReader.readJsonValue() ?: return null
        // The field is compared as a raw string against the enum constant names, so "QUICK_REPLY"
        // matches. Another casing, a non-string, a missing field or a value that is not an object
        // falls through to the else branch.
        return when (val type = (jsonRaw as? Map<*, *>)?.get("templateType")) {
            KusMessageTemplateType.QUICK_REPLY.name -> quickReplyAdapter.fromJsonValue(jsonRaw)
            KusMessageTemplateType.DEFLECTION.name -> kbDeflectAdapter.fromJsonValue(jsonRaw)
            KusMessageTemplateType.MLL.name -> mllAdapter.fromJsonValue(jsonRaw)
            else -> {
                KusLog.kusLogError("Error in conversion of message template. Unknown template type: $type")
                null
            }
        }
    }

    /**
     * Writing mirrors reading: each subtype's own adapter writes it, with its templateType
     * property.
     */
    @ToJson
    fun toJson(
        jsonWriter: JsonWriter,
        template: KusMessageTemplate?,
        quickReplyAdapter: JsonAdapter<KusQuickReplyMessageTemplate>,
        kbDeflectAdapter: JsonAdapter<KusKbDeflectMessageTemplate>,
        mllAdapter: JsonAdapter<KusMLLMessageTemplate>
    ) {
        when (template) {
            is KusQuickReplyMessageTemplate -> quickReplyAdapter.toJson(jsonWriter, template)
            is KusKbDeflectMessageTemplate -> kbDeflectAdapter.toJson(jsonWriter, template)
            is KusMLLMessageTemplate -> mllAdapter.toJson(jsonWriter, template)
            // A null template becomes JSON null, which fromJson reads back as null.
            null -> jsonWriter.nullValue()
        }
    }
}
