/*
 * Handles the outcome of a conversion-data request. On success it copies every received entry into
 * the captured map, overwriting equal keys, and saves the map as JSON under "deeplinkAttribution"
 * through AppsFlyerLib.saveToPreferences. It then passes the map to
 * AppsFlyerLib.reportAttribution. On failure it saves the map without new data and forwards the
 * cause, but only when the static attributionListener is set; otherwise nothing happens.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$1 implements t.c {

    private Map map;
    private WeakReference contextRef;
    private AppsFlyerLib lib;

    AppsFlyerLib$1(AppsFlyerLib lib, Map map, WeakReference contextRef) {
        this.lib = lib;
        this.map = map;
        this.contextRef = contextRef;
    }

    @Override
    public void onSuccess(Map<String, String> conversionData) {
        for (String key : conversionData.keySet()) {
            map.put(key, conversionData.get(key));
        }
        saveAttribution(map);
        AppsFlyerLib.reportAttribution(map);
    }

    @Override
    public void onFailure(String cause) {
        if (AppsFlyerLib.attributionListener != null) {
            saveAttribution(map);
            AppsFlyerLib.attributionListener.onAttributionFailure(cause);
        }
    }

    private void saveAttribution(Map<String, String> map) {
        // The context is held weakly: once it is collected, the save is skipped silently while
        // reporting still goes on.
        if (contextRef.get() != null) {
            String jsonAttribution = new JSONObject(map).toString();
            AppsFlyerLib.saveToPreferences((Context) contextRef.get(), "deeplinkAttribution", jsonAttribution);
        }
    }
}
