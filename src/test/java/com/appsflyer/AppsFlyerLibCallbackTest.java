/*
 * Drives the conversion callback directly with a map of earlier data and a weak context, then
 * checks two side effects: the JSON stored in the library's preferences under deeplinkAttribution,
 * and the calls recorded in Runtime.calls. The listener field is static and the call log is
 * shared, so each test clears the log first and drops the listener afterwards.
 */
package com.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mono.android.Runtime;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weltatec.DroidDeviceService_BiteSquadConversionDataListener;

/** The conversion-data callback: merge, store as JSON, report to the registered listener. */
@RunWith(RobolectricTestRunner.class)
public class AppsFlyerLibCallbackTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Map<String, String> map = new HashMap<>(Map.of("source", "old", "kept", "1"));

    @Before
    public void register() {
        Runtime.calls.clear();
        AppsFlyerLib.attributionListener = new DroidDeviceService_BiteSquadConversionDataListener();
    }

    @After
    public void unregister() {
        AppsFlyerLib.attributionListener = null;
    }

    /**
     * Null means nothing was stored in this test's preferences.
     */
    private String stored() {
        SharedPreferences preferences = context.getSharedPreferences(AppsFlyerLib.PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getString("deeplinkAttribution", null);
    }

    @Test
    public void successMergesStoresAndReports() throws Exception {
        // The new data overrides source and adds campaign while kept survives, so the stored JSON
        // is the old map merged with the new one.
        new AppsFlyerLib$1(null, map, new WeakReference<>(context)).onSuccess(Map.of("source", "new", "campaign", "c"));
        JSONObject json = new JSONObject(stored());
        assertEquals("new", json.getString("source"));
        assertEquals("1", json.getString("kept"));
        assertEquals("c", json.getString("campaign"));
        Runtime.Call call = Runtime.calls.get(0);
        assertEquals("n_onAppOpenAttribution", call.method);
        // The listener gets the map passed to the constructor as its first argument.
        assertEquals(map, call.args[0]);
    }

    @Test
    public void failureStoresAndReportsOnlyWithListener() {
        // With no listener registered, a failure neither stores nor reports.
        AppsFlyerLib.attributionListener = null;
        new AppsFlyerLib$1(null, map, new WeakReference<>(context)).onFailure("offline");
        assertNull(stored());
        assertTrue(Runtime.calls.isEmpty());

        AppsFlyerLib.attributionListener = new DroidDeviceService_BiteSquadConversionDataListener();
        new AppsFlyerLib$1(null, map, new WeakReference<>(context)).onFailure("offline");
        assertTrue(stored().contains("\"kept\":\"1\""));
        assertEquals("n_onAttributionFailure", Runtime.calls.get(0).method);
        // The argument array, as a list, must hold exactly the failure message.
        assertEquals(List.of("offline"), List.of(Runtime.calls.get(0).args));
    }

    @Test
    public void collectedContextStoresNothingButStillReports() {
        // When the context has already been cleared from the weak reference, the store is skipped,
        // but the report still happens.
        new AppsFlyerLib$1(null, map, new WeakReference<>(null)).onSuccess(Map.of("a", "b"));
        assertNull(stored());
        assertEquals("n_onAppOpenAttribution", Runtime.calls.get(0).method);
    }
}
