// Stand-in for the attribution SDK's com.appsflyer.AppsFlyerConversionListener (not served here): only the members the app's peers implement.
package com.appsflyer;

import java.util.Map;

/**
 * Receives the install conversion data and app-open attribution, or the cause of their failure.
 */
public interface AppsFlyerConversionListener {

    /** Called with the attribution data of an app open. */
    void onAppOpenAttribution(Map map);

    /** Called when the app-open attribution could not be had. */
    void onAttributionFailure(String message);

    /** Called with the install conversion data. */
    void onInstallConversionDataLoaded(Map map);

    /** Called when the install conversion data could not be had. */
    void onInstallConversionFailure(String message);
}
