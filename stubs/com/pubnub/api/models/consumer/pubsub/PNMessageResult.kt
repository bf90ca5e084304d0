// Stand-in for the PubNub Kotlin SDK's com.pubnub.api.models.consumer.pubsub.PNMessageResult (not served here): only the members the chat core calls.
package com.pubnub.api.models.consumer.pubsub

import com.google.gson.JsonElement

/**
 * A message delivered to a subscriber, with its timetoken.
 */
class PNMessageResult(val message: JsonElement, val timetoken: Long?)
