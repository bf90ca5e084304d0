// Small in-process replacement of the real-time messaging SDK (not served here, network unreachable): only the members the project calls.
package com.pubnub.api.enums

/** How much the client logs; kept only as a setting here. */
enum class PNLogVerbosity { NONE, BODY }

/** Push service a device registers with. */
enum class PNPushType { FCM }

/** Reconnection policy; there is no connection to lose here. */
enum class PNReconnectionPolicy { NONE, LINEAR }

/** Category of a [com.pubnub.api.models.consumer.PNStatus]. */
enum class PNStatusCategory {
    /**
     * The real enum has many more categories.
     */
    PNAcknowledgmentCategory,
    PNConnectedCategory,
    PNBadRequestCategory,
    PNTimeoutCategory,
    PNUnknownCategory
}
