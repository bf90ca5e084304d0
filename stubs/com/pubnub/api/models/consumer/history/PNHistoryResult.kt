// Stand-in for the PubNub Kotlin SDK's com.pubnub.api.models.consumer.history.PNHistoryResult (not served here): only the members the chat core calls.
package com.pubnub.api.models.consumer.history

/**
 * A channel's history.
 */
class PNHistoryResult(val messages: List<PNHistoryItemResult>)
