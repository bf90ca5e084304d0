// Stand-in for the attribution SDK's com.appsflyer.AppsFlyerTrackingRequestListener (not served here): only the members the app's peers implement.
package com.appsflyer;

/**
 * Told whether a tracking request succeeded.
 */
public interface AppsFlyerTrackingRequestListener {

    /** Called when the tracking request failed, with the cause. */
    void onTrackingRequestFailure(String error);

    /** Called when the tracking request succeeded. */
    void onTrackingRequestSuccess();
}
