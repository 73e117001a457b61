package com.elderex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElderexSDKTest {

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
    public void namespaceChangeRegistersTheUserWithIt() throws Throwable {
        ElderexSDK sdk = ElderexSDK.getSharedInstance(support.app, support.server.baseUrl());
        sdk.setNamespace("demo");
        String udid = com.elderex.sdk.implementation.ElderexSDK.requireInstance().getDeviceId();
        assertTrue(SdkTestSupport.await(() -> support.server.user(udid) != null));
        JsonObject user = support.server.user(udid);
        assertEquals("demo", user.get("u_application_uid").getAsString());
        assertEquals("2.7.1 (174)", user.get("sdk_version").getAsString());
        assertEquals("demo", sdk.namespace());
    }
}
