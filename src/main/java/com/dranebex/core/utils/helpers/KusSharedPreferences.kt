package com.dranebex.core.utils.helpers

import android.content.Context
import android.content.SharedPreferences

/**
 * What the core keeps across launches: the tracking token with its customer, and the device
 * tokens for push (the new one still to register, the current one registered).
 */
class KusSharedPreferences(context: Context) {
    /**
     * MODE_PRIVATE keeps the file to this app. The setters use apply(): the next get sees the
     * value at once, and the disk write happens later. Putting a null string removes the key, so a
     * cleared value reads back as null.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * The tracking token, or null when none is saved.
     */
    var trackingToken: String?
        get() = preferences.getString(KEY_TRACKING_TOKEN, null)
        set(value) = preferences.edit().putString(KEY_TRACKING_TOKEN, value).apply()

    /**
     * The id of the customer the tracking token names.
     */
    var customerId: String?
        get() = preferences.getString(KEY_CUSTOMER_ID, null)
        set(value) = preferences.edit().putString(KEY_CUSTOMER_ID, value).apply()

    /**
     * The push device token still to register.
     */
    var newDeviceToken: String?
        get() = preferences.getString(KEY_NEW_DEVICE_TOKEN, null)
        set(value) = preferences.edit().putString(KEY_NEW_DEVICE_TOKEN, value).apply()

    /**
     * The push device token registered last.
     */
    var currentDeviceToken: String?
        get() = preferences.getString(KEY_CURRENT_DEVICE_TOKEN, null)
        set(value) = preferences.edit().putString(KEY_CURRENT_DEVICE_TOKEN, value).apply()

    /**
     * These names are what devices already have stored. Renaming one loses the saved value after
     * an update.
     */
    private companion object {
        const val PREFERENCES_NAME = "com.dranebex.core.preferences"
        const val KEY_TRACKING_TOKEN = "tracking_token"
        const val KEY_CUSTOMER_ID = "customer_id"
        const val KEY_NEW_DEVICE_TOKEN = "new_device_token"
        const val KEY_CURRENT_DEVICE_TOKEN = "current_device_token"
    }
}
