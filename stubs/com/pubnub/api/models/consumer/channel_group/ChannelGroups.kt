// Small in-process replacement of the real-time messaging SDK (not served here, network unreachable): only the members the project calls.
package com.pubnub.api.models.consumer.channel_group

/** Channels of a channel group. */
class PNChannelGroupsAllChannelsResult(val channels: List<String>)

/** Channels were added to a channel group. */
class PNChannelGroupsAddChannelResult
