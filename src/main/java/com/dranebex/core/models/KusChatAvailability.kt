package com.dranebex.core.models

/**
 * Whether chat is open: online, offline (off hours) or disabled.
 */
enum class KusChatAvailability {
    /**
     * KUS_OFFLINE is off hours; KUS_DISABLED is chat turned off.
     */
    KUS_ONLINE,
    KUS_OFFLINE,
    KUS_DISABLED,
}
