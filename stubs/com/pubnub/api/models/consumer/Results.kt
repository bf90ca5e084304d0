// Small in-process replacement of the real-time messaging SDK (not served here, network unreachable): only the members the project calls.
package com.pubnub.api.models.consumer

import com.pubnub.api.PubNubException
import com.pubnub.api.enums.PNStatusCategory

/** Outcome of a call; [error] is true when it failed, with the reason in [exception]. */
class PNStatus(
    val category: PNStatusCategory,
    val error: Boolean,
    val exception: PubNubException? = null
)

/** Timetoken given to a published message or signal. */
class PNPublishResult(val timetoken: Long)
