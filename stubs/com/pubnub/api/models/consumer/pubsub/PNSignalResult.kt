// Stand-in for the PubNub Kotlin SDK's com.pubnub.api.models.consumer.pubsub.PNSignalResult (not served here): only the members the chat core calls.
package com.pubnub.api.models.consumer.pubsub

import com.google.gson.JsonElement

/**
 * A signal delivered to a subscriber, with its timetoken.
 */
class PNSignalResult(val message: JsonElement, val timetoken: Long?)
