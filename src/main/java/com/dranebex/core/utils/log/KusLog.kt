package com.dranebex.core.utils.log

import android.util.Log

import com.dranebex.core.DranebexCore

/**
 * The default tag.
 */
internal const val DRANEBEX_TAG = "Dranebex"

/**
 * Logging class.
 */
object KusLog : KusLogger {
    /**
     * Log a message based on the given option.
     *
     * @param option The option to use.
     * @param value The message to log.
     */
    private fun kusLogMessage(
        option: Int,
        value: String
    ) {
        // A message is logged only when its option bit is also set in the configured level mask,
        // so a level of zero silences every call.
        val isLog = (option and DranebexCore.logLevel()) > 0
        // Every option goes to debug priority under the one shared tag, whichever option was used.
        if (isLog) Log.d(DRANEBEX_TAG, value)
    }

    /**
     * Log a message with with the info option.
     *
     * @param info Message you want to log.
     */
    override fun kusLogInfo(info: String) {
        kusLogMessage(KusLogOptions.KusLogOptionInfo, info)
    }

    /**
     * Log a message with the error option.
     *
     * @param info Message you want to log.
     */
    override fun kusLogError(info: String) {
        // Errors are filtered by the mask like any other option, so they are dropped unless the
        // error bit is enabled.
        kusLogMessage(KusLogOptions.KusLogOptionErrors, info)
    }

    /**
     * Log a message with with the pubnub option.
     *
     * @param info Message you want to log.
     */
    override fun kusLogPubnub(info: String) {
        kusLogMessage(KusLogOptions.KusLogOptionPubnub, info)
    }

    /**
     * Log a message with with the debug option.
     *
     * @param info Message you want to log.
     */
    override fun kusLogDebug(info: String) {
        kusLogMessage(KusLogOptions.KusLogOptionDebug, info)
    }
}
