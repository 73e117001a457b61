package com.elderex.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's debug lines in its log file. */
@RunWith(RobolectricTestRunner.class)
public class FileLogTest {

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
    public void debugLinesAreWrittenReadAndClearedWhileEnabled() throws Exception {
        ElderexSDK sdk = ElderexSDK.getSharedInstance(support.app, support.server.baseUrl());
        // Before file logging is enabled there is no content at all (null, not empty).
        assertNull(sdk.debugFileContent());
        sdk.setFileLogEnabled(true);
        sdk.setNamespace("demo");
        String content = sdk.debugFileContent();
        // Each line starts with a date and a time with fractional seconds.
        assertTrue(content, content.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+ .*"));
        assertTrue(content, content.contains(" elderex.ElderexAreaManager forceFetchAreas\n"));

        // the setting is stored: a restarted SDK writes its start line
        support.forget();
        sdk = ElderexSDK.getSharedInstance(support.app, support.server.baseUrl());
        assertTrue(sdk.debugFileContent().contains(" Elderex SDK start\n"));

        // Clearing leaves no content, so the read gives null again.
        sdk.clearDebugFile(support.app);
        assertNull(sdk.debugFileContent());
        // Once disabled, neither setNamespace nor a restart writes anything, and the file is not
        // recreated.
        sdk.setFileLogEnabled(false);
        sdk.setNamespace("other");
        assertNull(sdk.debugFileContent());
        support.forget();
        sdk = ElderexSDK.getSharedInstance(support.app, support.server.baseUrl());
        assertNull(sdk.debugFileContent());
        assertFalse(support.app.getFileStreamPath("ElderexLog.txt").exists());
    }
}
