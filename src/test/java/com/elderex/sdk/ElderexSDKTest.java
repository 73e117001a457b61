package com.elderex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elderex.sdk.counter.GlobalLimitsCounter;
import com.elderex.sdk.counter.GlobalLimitsCounterPersistor;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Namespace changes, user registration and release of the shared SDK against the test server.
 */
@RunWith(RobolectricTestRunner.class)
public class ElderexSDKTest {

    private SdkTestSupport support;
    private ElderexSDK sdk;
    private String result;

    @Before
    public void setUp() throws Exception {
        support = new SdkTestSupport();
        sdk = ElderexSDK.getSharedInstance(support.app, support.server.baseUrl());
    }

    @After
    public void tearDown() throws Exception {
        support.close();
    }

    private String udid() throws Exception {
        // The device id of the implementation singleton is the udid the server keys registered
        // users by.
        return com.elderex.sdk.implementation.ElderexSDK.requireInstance().getDeviceId();
    }

    private ElderexCompletionCallback callback() {
        // Cleared on every call, so awaiting result != null waits for this call's outcome, not an
        // earlier one.
        result = null;
        return new ElderexCompletionCallback() {
            @Override
            public void onSuccess() {
                result = "success";
            }

            @Override
            public void onError(String message) {
                result = "error: " + message;
            }
        };
    }

    private static ElderexUser user(String id, Collection<String> tags, Map<String, String> properties) {
        return new ElderexUser() {
            public String userId() {
                return id;
            }

            public Collection<String> tags() {
                return tags;
            }

            public Map<String, String> properties() {
                return properties;
            }
        };
    }

    private boolean registered(android.content.BroadcastReceiver receiver) {
        // Matches by identity, so only this exact receiver instance counts.
        return shadowOf(support.app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == receiver);
    }

    @Test
    public void namespaceChangeRegistersTheUserAndStoresTheLimits() throws Throwable {
        sdk.setNamespace("demo");
        String udid = udid();
        assertTrue(SdkTestSupport.await(() -> support.server.user(udid) != null));
        JsonObject user = support.server.user(udid);
        assertEquals("demo", user.get("u_application_uid").getAsString());
        // This is the version string the SDK reports. It must match the SDK build under test.
        assertEquals("2.7.1 (174)", user.get("sdk_version").getAsString());
        assertEquals("Robolectric", user.get("model").getAsString());

        GlobalLimitsCounterPersistor limits = GlobalLimitsCounterPersistor.getInstance(support.app);
        assertTrue(SdkTestSupport.await(() -> {
            try {
                // Returns false on an exception so the await keeps polling until the row holds the
                // fetched limit of 10.
                return limits.findGlobalLimitsCounter(new GlobalLimitsCounter()).getMaximumEventCount() == 10;
            } catch (Exception e) {
                return false;
            }
        }));
        GlobalLimitsCounter stored = limits.findGlobalLimitsCounter(new GlobalLimitsCounter());
        assertEquals(86400, stored.getMaximumEventsPeriod());
    }

    @Test
    public void sameNamespaceInAnotherCaseChangesNothing() {
        sdk.setNamespace("demo");
        // Namespaces compare without regard to case: the first spelling is kept and
        // namespaceChanged stays false.
        sdk.setNamespace("DEMO");
        assertEquals("demo", sdk.namespace());
        assertFalse(com.elderex.sdk.implementation.ElderexSDK.getInstance(support.app).namespaceChanged);
    }

    @Test
    public void userInformationReachesTheServer() throws Throwable {
        sdk.setNamespace("demo");
        sdk.setUserInformation(user("user-42", Arrays.asList("a", "b"), Collections.singletonMap("k", "v")), callback());
        assertTrue(SdkTestSupport.await(() -> result != null));
        assertEquals("success", result);
        JsonObject sent = support.server.user(udid());
        assertEquals("user-42", sent.get("ext_id").getAsString());
        // Tags are sent as a JSON array in the order given.
        assertEquals("[\"a\",\"b\"]", sent.get("tags").toString());
        assertEquals("v", sent.getAsJsonObject("properties").get("k").getAsString());
        assertEquals("user-42", sdk.userInformation().userId());

        // Null user information clears the user id, and the callback still reports completion.
        sdk.setUserInformation(null, callback());
        assertTrue(SdkTestSupport.await(() -> result != null));
        assertNull(sdk.userInformation().userId());
    }

    @Test
    public void namespaceChangeWithoutBluetoothHardwareStillRegistersTheUser() throws Throwable {
        // Without Bluetooth hardware, registration must still reach the server.
        org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        sdk.setNamespace("demo");
        String udid = udid();
        assertTrue(SdkTestSupport.await(() -> support.server.user(udid) != null));
    }

    @Test
    public void userInformationThatIsNoJsonObjectReportsAnError() {
        // "[]" is a JSON array, not an object, so registration reports an error through the
        // callback.
        com.elderex.sdk.helper.UserRegistrationMgr.getInstance(support.app).registerUser(
                support.server.baseUrl() + "/u_app_users/find_or_create_by_udid", "udid-1", "demo", "[]", callback());
        assertTrue(SdkTestSupport.await(() -> result != null));
        assertTrue(result, result.startsWith("error"));
    }

    @Test
    public void userInformationWithTheServerDownReportsAnError() throws Throwable {
        sdk.setNamespace("demo");
        // The server stops after the namespace is set, so only the user update fails and reports
        // an error.
        support.server.stop();
        sdk.setUserInformation(user("user-42", Collections.emptyList(), null), callback());
        assertTrue(SdkTestSupport.await(() -> result != null));
        assertTrue(result, result.startsWith("error"));
    }

    @Test
    public void releaseRemovesTheReceiverAndUnbindsTheService() throws Throwable {
        sdk.setNamespace("demo");
        assertTrue(sdk.getGeofenceManager().start());
        // Runs the started service so that the receiver and the service connection exist before
        // release.
        support.runService();
        com.elderex.sdk.implementation.ElderexSDK implementation = com.elderex.sdk.implementation.ElderexSDK.getInstance(support.app);
        android.content.BroadcastReceiver receiver = implementation.networkChangeReceiver;
        assertTrue(registered(receiver));

        sdk.release();
        assertFalse(registered(receiver));
        // Release unbinds the same connection object the implementation holds and clears
        // serviceBound.
        assertTrue(shadowOf(support.app).getUnboundServiceConnections().contains(implementation.serviceConnection));
        assertFalse(implementation.serviceBound);
        // Release also drops the log poster's scheduler, so no further batches are posted.
        assertNull(org.robolectric.util.ReflectionHelpers.getField(
                com.elderex.sdk.log.LogPostRequest.getInstance(), "scheduler"));
    }
}
