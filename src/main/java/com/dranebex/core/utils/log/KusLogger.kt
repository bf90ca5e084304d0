package com.dranebex.core.utils.log

/**
 * The logger interface
 */
interface KusLogger {
    /**
     * Log info message
     *
     * @param info Message you want to log.
     */
    fun kusLogInfo(info: String)

    /**
     * Log error message
     *
     * @param info Message you want to log.
     */
    fun kusLogError(info: String)

    /**
     * Log pubnub message
     *
     * @param info Message you want to log.
     */
    fun kusLogPubnub(info: String)

    /**
     * Log debug message
     *
     * @param info Message you want to log.
     */
    fun kusLogDebug(info: String)
}
