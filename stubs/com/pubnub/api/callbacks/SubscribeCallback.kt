// Small in-process replacement of the real-time messaging SDK (not served here, network unreachable): only the members the project calls.
package com.pubnub.api.callbacks

import com.pubnub.api.PubNub
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult

/** Listener added with [PubNub.addListener]; called on the thread that published or subscribed. */
abstract class SubscribeCallback {
    /** A subscribe status, e.g. [com.pubnub.api.enums.PNStatusCategory.PNConnectedCategory]. */
    abstract fun status(pubnub: PubNub, pnStatus: PNStatus)

    /** A message published on a subscribed channel or group. */
    open fun message(pubnub: PubNub, pnMessageResult: PNMessageResult) {}

    /** A join or leave on a channel subscribed with presence. */
    open fun presence(pubnub: PubNub, pnPresenceEventResult: PNPresenceEventResult) {}

    /** A signal sent on a subscribed channel or group. */
    open fun signal(pubnub: PubNub, pnSignalResult: PNSignalResult) {}
}
