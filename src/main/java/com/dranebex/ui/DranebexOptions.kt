package com.dranebex.ui

import com.dranebex.core.DranebexCoreOptions
import java.util.Locale

/**
 * The options of the SDK's UI.
 * @param coreOptions The core's options (host domain, log level, brand, ...).
 * @param shouldHideNewConversationButton Whether the screens hide their new-conversation buttons.
 * @param locale The language of the screens; null follows the device.
 */
data class DranebexOptions(
    val coreOptions: DranebexCoreOptions,
    val shouldHideNewConversationButton: Boolean = false,
    val locale: Locale? = null,
)
