// Stand-in for the PubNub Kotlin SDK's com.pubnub.api.models.consumer.history.PNFetchMessageItem (not served here): only the members the chat core calls.
package com.pubnub.api.models.consumer.history

import com.google.gson.JsonElement

/**
 * A fetched message with its timetoken.
 */
class PNFetchMessageItem(val message: JsonElement, val timetoken: Long)
