package com.dranebex.core.models

/**
 * The result of a core call: [Success] with its data, [Error] with the failure (and any data still
 * at hand), or [Loading].
 */
sealed class KusResult<out R> {
    /**
     * The call succeeded with [data].
     */
    data class Success<out T>(val data: T) : KusResult<T>()

    /**
     * The call failed with [exception]; [data] is what is still at hand, if anything.
     */
    data class Error<out T>(val exception: Exception, val data: T? = null) : KusResult<T>()

    /**
     * The call has not finished yet.
     */
    object Loading : KusResult<Nothing>()

    /**
     * The data of a [Success], or null.
     */
    val dataOrNull: R?
        get() = (this as? Success)?.data
}
