// Small in-process replacement of the real-time messaging SDK (not served here, network unreachable): only the members the project calls.
package com.pubnub.api.models.consumer.message_actions

/** An action (e.g. type "delivery") on the message with [messageTimetoken]; adding it fills [uuid] and [actionTimetoken]. */
open class PNMessageAction(
    var type: String,
    var value: String,
    var messageTimetoken: Long
) {
    var uuid: String? = null
    var actionTimetoken: Long? = null
}
