package com.dranebex.core.exception

/**
 * A failure of the SDK's own rules (missing data, a refused input), returned in a KusResult.Error.
 */
class KusApplicationException(message: String) : Exception(message)
