/*
 * Turns PubNub message, signal, history and fetch results into the SDK's chat models by running
 * each payload's JSON text through Moshi adapters built from the shared instance below. The
 * single-message converters log and return null (or an unknown typing status) instead of throwing.
 * The list converters catch failures per entry, so a bad entry drops only itself. History entries
 * are sorted by the type tag in their data before the full parse, and PubNub timetokens are copied
 * onto the parsed models.
 */
package com.dranebex.core.models.pubnub

import com.dranebex.core.KusServiceLocator
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationMerge
import com.dranebex.core.models.chat.KusConversationMergeData
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.utils.log.KusLog
import com.pubnub.api.models.consumer.history.PNFetchMessageItem
import com.pubnub.api.models.consumer.history.PNFetchMessagesResult
import com.pubnub.api.models.consumer.history.PNHistoryResult
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult

/**
 * Fetched from the service locator once, when this file's top-level state is first used; every
 * converter here builds its adapters from it.
 */
private val moshi = KusServiceLocator.getMoshi()

internal fun PNHistoryResult.asList(): List<Any> {
    val chatList = mutableListOf<Any>()
    // Parses only the envelope to read data.type; the matching converter below then parses the
    // same JSON again into the full model.
    val kusModelAdapter = moshi.adapter(KusObjectBaseModel::class.java)
    // Entries keep their history order. An entry adds nothing if its envelope or data is null, or
    // if its type is neither chat message nor satisfaction response.
    messages.forEach {
        try {
            val baseModel = kusModelAdapter.fromJson(it.entry.toString())
            baseModel?.data?.let { data ->
                when(data.type) {
                    KusModelType.CHAT_MESSAGE -> convertToChatMessage(it.entry.toString(), it.timetoken)?.let {
                        kusChatMessage ->
                            chatList.add(kusChatMessage)
                    }
                    // A satisfaction entry is dropped when its timetoken is null, because
                    // convertToSatisfaction returns null then.
                    KusModelType.SATISFACTION_RESPONSE -> convertToSatisfaction(it.entry.toString(),it.timetoken)?.let{ csatResponse ->
                        chatList.add(csatResponse)
                    }
                    else -> KusLog.kusLogDebug("Chat history contains message of invalid model ${data.type}")
                }
            }
        } catch (exception: Exception) {
            // The catch sits inside the loop, so a failure skips only this entry and the remaining
            // entries are still converted.
            exception.printStackTrace()
            KusLog.kusLogError("Exception while converting pubnub chat history $exception")
        }
    }
    // The list mixes KusChatMessage and KusSatisfaction items, so callers must check each
    // element's type.
    return chatList
}

internal fun PNMessageResult.asChatMessage(): KusChatMessage? =
        convertToChatMessage(message.toString(), timetoken)

internal fun PNFetchMessageItem.asChatMessage(): KusChatMessage? = convertToChatMessage(message.toString(), this.timetoken)

/**
 * Used by both the live-message and fetched-message paths. A null timetoken is not rejected here
 * and is set on the message as null.
 */
private fun convertToChatMessage(message: String, timetoken: Long?): KusChatMessage? {
    return try {
        val adapter = moshi.adapter(KusChatMessage::class.java)
        adapter.fromJson(message)?.apply { pubnubTimetoken =  timetoken}
    } catch (exception: Exception) {
        exception.printStackTrace()
        KusLog.kusLogError("Exception while converting json asChatMessage $exception")
        null
    }
}

private fun convertToSatisfaction(message: String, timetoken: Long?): KusSatisfaction? {
    // Unlike chat messages, a satisfaction needs a timetoken: without one, null is returned before
    // any parsing is tried.
    timetoken?: kotlin.run {
        KusLog.kusLogError("Exception while converting json asSatisfaction. Timetoken is null")
        return null
    }
    return try {
        val adapter = moshi.adapter(KusSatisfaction::class.java)
        adapter.fromJson(message)?.apply { this.timetoken =  timetoken}
    } catch (exception: Exception) {
        exception.printStackTrace()
        KusLog.kusLogError("Exception while converting json asSatisfaction $exception")
        null
    }
}

internal fun PNMessageResult.asConversation(): KusConversation? =
        try {
            val adapter = moshi.adapter(KusConversation::class.java)
            adapter.fromJson(message.toString())
        } catch (exception: Exception) {
            exception.printStackTrace()
            KusLog.kusLogError("Exception while converting PNMessageResult asConversation " + exception )
            null
        }

internal fun PNMessageResult.asSatisfaction(): KusSatisfaction? =
        convertToSatisfaction(message.toString(), timetoken)

internal fun PNSignalResult.asTypingStatus(): KusTypingStatus =
        try {
            // Never returns null: both a null parse result and any exception map to
            // TYPING_UNKNOWN, so callers can use the status directly.
            moshi.adapter(KusTypingStatus::class.java).fromJson(message.toString()) ?: KusTypingStatus.TYPING_UNKNOWN
        } catch (exception: Exception) {
            exception.printStackTrace()
            KusLog.kusLogError("Exception while converting PNSignalResult asTypingStatus $exception")
            KusTypingStatus.TYPING_UNKNOWN
        }

internal fun PNMessageResult.getMessageEvent(): KusPubnubMessageEvent? =
       try {
           moshi.adapter(KusPubnubMessageEvent::class.java).fromJson(message.toString())
       } catch (exception: Exception) {
           exception.printStackTrace()
           KusLog.kusLogError("Exception while converting PNMessageResult getMessageEvent " + exception )
           null
       }

/**
 * Builds a map from a shortened channel name to the timetoken of a read-receipt message found in
 * that channel.
 */
internal fun PNFetchMessagesResult.asMapOfChannelWithTimeToken(customerId: String):
        Map<String, Long> {

    val mapOfChannelAndTT = hashMapOf<String, Long>()

    channels.forEach{
        val channel = it.key
        it.value.forEach {
            try {
                // Only entries whose JSON object has eventType equal to read count. A message that
                // is not an object, or that has no eventType, throws here and is logged and
                // skipped by the catch below.
                val isReadReceipt = it.message.asJsonObject.get("eventType").asString ==  "read"
                if (isReadReceipt) {
                    // removeRange(3, 8) drops the characters at indices 3 to 7, so a ten-character
                    // name keeps its first three and last two characters. A name shorter than
                    // eight characters throws and is skipped. When one channel has several read
                    // receipts, the last one iterated overwrites the earlier ones.
                    mapOfChannelAndTT.put(channel.removeRange(3,8), it.timetoken)
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
                KusLog.kusLogError("Exception while converting PNFetchMessagesResult asMapOfChannelWithTimeToken " + exception )

            }
        }
    }
    return mapOfChannelAndTT
}

internal fun PNHistoryResult.asListOfClosedConversation(): List<KusConversation> {
    val adapter = moshi.adapter(KusConversation::class.java)
    // mapNotNull drops entries that fail to parse or that parse to null, so the result can be
    // shorter than the history.
    return messages.mapNotNull {
        try {
            adapter.fromJson(it.entry.toString())
        } catch (exception: Exception) {
            exception.printStackTrace()
            KusLog.kusLogError("Exception while converting PNHistoryResult asListOfClosedConversation " + exception )
            null
        }
    }.toList()
}

internal fun PNMessageResult.asKusConversationMergeData(): KusConversationMergeData? =
        try {
            // The payload is parsed as the KusConversationMerge envelope and only its data is
            // returned; a null envelope and null data both give null.
            moshi.adapter(KusConversationMerge::class.java).fromJson(this.message.toString())?.data
        } catch (exception: Exception) {
            exception.printStackTrace()
            KusLog.kusLogError("Exception while converting PNMessageResult asKusModel " + exception)
            null
        }
