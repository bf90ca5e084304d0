// Stand-in for the PubNub Kotlin SDK's com.pubnub.api.models.consumer.history.PNHistoryItemResult (not served here): only the members the chat core calls.
package com.pubnub.api.models.consumer.history

import com.google.gson.JsonElement

/**
 * A message of a channel's history, with its timetoken when asked for.
 */
class PNHistoryItemResult(val entry: JsonElement, val timetoken: Long? = null)
