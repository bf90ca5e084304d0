/*
 * Each option is a separate bit, so options combine with or; KusLog prints a message when its bit
 * ANDed with the core log level is nonzero.
 */
package com.dranebex.core.utils.log

/**
 * The log options.
 */
interface KusLogOptions {
    companion object {
        const val KusLogOptionInfo = 1 shl 0
        const val KusLogOptionErrors = 1 shl 1
        const val KusLogOptionRequests = 1 shl 2
        const val KusLogOptionPubnub = 1 shl 3
        const val KusLogOptionDebug = 1 shl 4
        const val KusLogOptionAll = 0xFFFFFF
    }
}
