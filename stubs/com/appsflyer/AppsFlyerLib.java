// Stand-in for the attribution SDK's com.appsflyer.AppsFlyerLib (not served here): only the members the app's peers call.
package com.appsflyer;

import android.content.Context;

import java.util.Map;

/**
 * The attribution SDK's entry point, reduced to the static members the conversion-data callback
 * uses: the registered listener, the preferences store and the report of the attribution.
 */
public class AppsFlyerLib {

    /** Name of the app's SharedPreferences file the SDK keeps its data in. */
    public static final String PREFERENCES_NAME = "appsflyer-data";

    /** The registered conversion listener, or null when none is registered. */
    public static AppsFlyerConversionListener attributionListener;

    /**
     * Stores value under key in the app's SharedPreferences named {@link #PREFERENCES_NAME}; does
     * nothing without a context.
     */
    public static void saveToPreferences(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(key, value)
                .apply();
    }

    /**
     * Reports the attribution to the registered listener's {@code onAppOpenAttribution}; does
     * nothing when no listener is registered.
     */
    public static void reportAttribution(Map map) {
        AppsFlyerConversionListener listener = attributionListener;
        if (listener != null) {
            listener.onAppOpenAttribution(map);
        }
    }
}
