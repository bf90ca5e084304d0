// Stand-in for the PubNub Kotlin SDK's com.pubnub.api.models.consumer.history.PNFetchMessagesResult (not served here): only the members the chat core calls.
package com.pubnub.api.models.consumer.history

/**
 * The fetched messages of each channel, by channel name.
 */
class PNFetchMessagesResult(val channels: Map<String, List<PNFetchMessageItem>>)
