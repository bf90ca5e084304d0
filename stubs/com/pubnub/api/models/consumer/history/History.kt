// Small in-process replacement of the real-time messaging SDK (not served here, network unreachable): only the members the project calls.
package com.pubnub.api.models.consumer.history

import com.google.gson.JsonElement

/** Messages of one channel, oldest first. */
class PNHistoryResult(val messages: List<PNHistoryItemResult>)

/** A stored message; [timetoken] is null unless asked for. */
class PNHistoryItemResult(val entry: JsonElement, val timetoken: Long? = null)

/** Messages per channel, oldest first; channels without messages are absent. */
class PNFetchMessagesResult(val channels: Map<String, List<PNFetchMessageItem>>)

/** A fetched message; [actions] (type to value to actions) is null unless asked for. */
class PNFetchMessageItem(
    val uuid: String?,
    val message: JsonElement,
    val timetoken: Long,
    val actions: Map<String, Map<String, List<Action>>>? = null
) {
    /** Who added a message action and when. */
    data class Action(val uuid: String, val actionTimetoken: String)
}

/** Number of messages per channel after the given timetokens. */
class PNMessageCountResult(val channels: Map<String, Long>)
