// Small in-process replacement of the real-time messaging SDK (not served here, network unreachable): only the members the project calls.
package com.pubnub.api.models.consumer.pubsub

import com.google.gson.JsonElement

/** A message delivered to a listener; [subscription] is the channel group it came through, if any. */
class PNMessageResult(
    val channel: String,
    val subscription: String?,
    val timetoken: Long?,
    val publisher: String?,
    val message: JsonElement
)

/** A signal delivered to a listener. */
class PNSignalResult(
    val channel: String,
    val subscription: String?,
    val timetoken: Long?,
    val publisher: String?,
    val message: JsonElement
)

/** A "join" or "leave" of [uuid] on [channel], with the channel's [occupancy] after it. */
class PNPresenceEventResult(
    val event: String,
    val uuid: String,
    val channel: String,
    val occupancy: Int,
    val timetoken: Long
)
