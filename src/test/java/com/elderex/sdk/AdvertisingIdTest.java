package com.elderex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdTest {

    private SdkTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new SdkTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        support.close();
    }

    @Test
    public void enablingStoresTheIdAndRegistersTheUserAgainOnce() throws Throwable {
        ElderexSDK sdk = ElderexSDK.getSharedInstance(support.app, support.server.baseUrl());
        sdk.setNamespace("demo");
        String udid = com.elderex.sdk.implementation.ElderexSDK.requireInstance().getDeviceId();
        assertTrue(SdkTestSupport.await(() -> support.server.user(udid) != null));
        String id = AdvertisingIdClient.getAdvertisingIdInfo(support.app).getId();
        // This is the SDK's own preferences file, read directly to see what was stored.
        SharedPreferences preferences = support.app.getSharedPreferences("com.elderex.sdk.PREFERENCE_ELDEREX", 0);
        sdk.enableAdvertisingIdCollection(true);
        // Once enabled, the id reaches the server through a new registration of the same device.
        assertTrue(SdkTestSupport.await(() -> String.valueOf(support.server.user(udid)).contains(id)));
        assertEquals(id, preferences.getString("advertisingId", ""));
        // The id is kept both as a single value and inside the cached user data.
        assertEquals(id, new JSONObject(preferences.getString("user.data", "{}")).getString("advertising_id"));
        // A new id would be picked up only by a second collection.
        support.app.getSharedPreferences("com.google.android.gms.ads.identifier", 0).edit().putString("advertising_id", "other").commit();
        sdk.enableAdvertisingIdCollection(true);
        // There is no event to wait for here, only time, so this passes after 2 s and lets a
        // second collection happen if one were going to.
        long end = System.currentTimeMillis() + 2000;
        SdkTestSupport.await(() -> System.currentTimeMillis() > end);
        // The id from the first collection is still the one stored.
        assertEquals(id, preferences.getString("advertisingId", ""));
    }
}
