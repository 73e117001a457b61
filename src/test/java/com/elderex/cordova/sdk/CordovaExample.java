package com.elderex.cordova.sdk;

import com.elderex.sdk.ElderexSDK;
import com.elderex.sdk.SdkTestSupport;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The plugin in the Cordova host, as an app uses it: each action goes through the host's bridge
 * the way cordova.js sends it, and what the host answers is printed. Run with
 * mvn -B -q test -Dtest=CordovaExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaExample {

    private CordovaHost host;

    private void send(String action, Object... args) {
        System.out.println("exec " + action + Arrays.toString(args) + " -> " + host.exec(action, args));
    }

    @Test
    public void run() throws Exception {
        host = new CordovaHost();
        try {
            // The rules are edited before the start, so the areas fetched afterwards already carry
            // them.
            host.entryRule(7, "welcome");
            host.entryRule(8, "offer");
            host.background();
            System.out.println("backend replacement " + host.support.server.baseUrl() + ", lobby rules 7 (type welcome) and 8 (type offer) fire on entry");
            System.out.println("answers: S ok / F error, keep-callback 0/1, status, callback id, s + text");
            send("registerCallback");
            send("setAppNamespace", "demo");
            send("setIsLogin", true);
            send("setBlockedPayload", "offer");
            send("start");
            System.out.println("Android asks the user for location: granted");
            // Grants the location permission the start requested, then delivers the answer to the
            // plugin.
            host.answerPermission(true);
            System.out.println("poll -> " + host.poll());
            System.out.println("beacon manager monitoring the lobby: " + host.monitoring());
            host.advertiseLobby();
            // Waits for at least one later result; more may arrive with it.
            System.out.println("lobby beacon advertised; poll -> " + host.results(1));
            SdkTestSupport.await(() -> !host.notifications().isEmpty());
            System.out.println("notifications posted: " + host.notifications());
            host.webView.handlePause(true);
            host.webView.handleResume(true);
            System.out.println("app paused and resumed; poll -> " + host.poll());
            send("stop");
            // As with the start, the service has to run for the stop to reach the beacon manager.
            host.support.runService();
            System.out.println("beacon manager monitoring: " + ElderexSDK.getSharedInstance(host.support.app).getBeaconManager().isMonitoring());
            // An unknown action; the printed answer shows how the plugin reports it.
            send("bogus");
        } finally {
            // Runs even when a step fails, so Bar's reference is cleared for later tests.
            host.close();
        }
    }
}
