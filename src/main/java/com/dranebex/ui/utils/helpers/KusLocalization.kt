package com.dranebex.ui.utils.helpers

import android.content.res.Configuration
import android.view.ContextThemeWrapper
import com.dranebex.ui.Dranebex

/**
 * The language of the SDK's screens: the locale of the UI options, or the device's when they set
 * none.
 */
object KusLocalization {
    /**
     * Applies the options' locale to [wrapper] (an activity, from its constructor: the override
     * must be set before its resources are first read). Does nothing without a locale.
     */
    fun updateConfig(wrapper: ContextThemeWrapper) {
        // With no options or no locale set, the activity keeps the device configuration.
        val locale = Dranebex.dranebexOptions?.locale ?: return
        // applyOverrideConfiguration throws once resources have been read, so this must run before
        // that.
        wrapper.applyOverrideConfiguration(Configuration().apply { setLocale(locale) })
    }
}
