package com.dranebex.core

/**
 * The core of the chat SDK. This holds what the core's data files read; the init that sets the
 * options comes with the services.
 */
class DranebexCore private constructor() {
    companion object {
        /**
         * The options the core was initialised with, or null before init.
         */
        @Volatile
        var dranebexOptions: DranebexCoreOptions? = null
            internal set

        /**
         * The log level mask of the options (see KusLogOptions); 0, which logs nothing, before
         * init or when the options set none.
         */
        fun logLevel(): Int = dranebexOptions?.logLevel ?: 0
    }
}
