// Stand-in for the attribution SDK's com.appsflyer.t (not served here): only the members the app's peers implement.
package com.appsflyer;

import java.util.Map;

/**
 * Holds the callback type of a conversion-data request.
 */
public final class t {

    private t() {
    }

    /**
     * Receives the result of a conversion-data request.
     */
    public interface c {

        /** Called with the conversion data received. */
        void onSuccess(Map<String, String> conversionData);

        /** Called with the cause when the request failed. */
        void onFailure(String cause);
    }
}
