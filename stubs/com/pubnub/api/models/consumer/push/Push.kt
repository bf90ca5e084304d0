// Small in-process replacement of the real-time messaging SDK (not served here, network unreachable): only the members the project calls.
package com.pubnub.api.models.consumer.push

/** A device was registered for push on channels. */
class PNPushAddChannelResult

/** A device was removed from push on channels. */
class PNPushRemoveChannelResult
