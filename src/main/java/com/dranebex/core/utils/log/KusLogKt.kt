package com.dranebex.core.utils.log

/**
 * The default tag.
 */
internal const val DRANEBEX_TAG = "Dranebex"
