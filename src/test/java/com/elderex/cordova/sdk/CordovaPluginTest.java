package com.elderex.cordova.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.elderex.sdk.ElderexBeaconManager;
import com.elderex.sdk.ElderexSDK;
import com.elderex.sdk.SdkTestSupport;
import com.elderex.sdk.counter.GlobalLimitsCounter;
import com.elderex.sdk.counter.GlobalLimitsCounterPersistor;
import com.elderex.sdk.service.ElderexService;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The plugin's actions sent through the Cordova host's bridge, as cordova.js sends them. */
@RunWith(RobolectricTestRunner.class)
public class CordovaPluginTest {

    /**
     * Each exec from the host takes the next cordova.js callback id, so the numbers in the
     * expected strings count this test's exec calls.
     */
    private CordovaHost host;
    private ElderexBeaconManager beacons;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
        // Rules 7 and 8 both fire on entry, so one lobby sighting yields two events with the
        // payload types "welcome" and "offer".
        host.entryRule(7, "welcome");
        host.entryRule(8, "offer");
        host.background();
        beacons = ElderexSDK.getSharedInstance(host.support.app).getBeaconManager();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private static List<String> ok(int callbackId) {
        // The bridge encodes a result as S or F for success, then 1 or 0 for keeping the callback
        // open, then the status ordinal (1 is OK). So "S01" is a one-off OK with the string "OK".
        return List.of("S01 ElderexSDKCordova" + callbackId + " sOK");
    }

    /** Starts with location granted and namespace "demo" set, and waits for the lobby area. */
    private void start(int callbackId) {
        host.grantLocation();
        assertEquals(ok(callbackId), host.exec("setAppNamespace", "demo"));
        assertEquals(ok(callbackId + 1), host.exec("start"));
        assertTrue(host.monitoring());
    }

    /** Waits until the plugin's delegate was asked about n events. */
    private boolean asked(int n) {
        // Counts the log lines rather than waiting for results, so tests that expect nothing to
        // arrive still wait until both events were decided.
        return SdkTestSupport.await(() -> ShadowLog.getLogsForTag(ElderexSDKCordova.TAG).stream()
                .filter(l -> l.msg.equals("KUN shouldNotifyUserForEvent")).count() >= n);
    }

    @Test
    public void registeredCallbackReceivesThePayloadTypesOfFiredRules() {
        // registerCallback answers nothing at once. Its id 1 stays open, and later payloads arrive
        // on it as "S11" with keep set. That makes setIsLogin id 2.
        assertEquals(List.of(), host.exec("registerCallback"));
        assertEquals(ok(2), host.exec("setIsLogin", true));
        start(3);
        host.advertiseLobby();
        assertEquals(List.of("S11 ElderexSDKCordova1 soffer", "S11 ElderexSDKCordova1 swelcome"), host.results(2));
    }

    @Test
    public void setAppNamespaceRegistersTheUserAndFetchesTheAreas() throws Exception {
        host.grantLocation();
        assertEquals(ok(1), host.exec("start"));
        host.support.runService();
        assertEquals(ok(2), host.exec("setAppNamespace", "demo"));
        String udid = com.elderex.sdk.implementation.ElderexSDK.requireInstance().getDeviceId();
        assertTrue(SdkTestSupport.await(() -> host.support.server.user(udid) != null));
        JsonObject user = host.support.server.user(udid);
        assertEquals("demo", user.get("u_application_uid").getAsString());
        assertTrue(SdkTestSupport.await(() -> beacons.areas() != null && beacons.areas().size() == 1));
        assertEquals("Lobby", beacons.areas().get(0).name());
    }

    @Test
    public void loggedOutNoEventNotifies() {
        host.exec("registerCallback");
        assertEquals(ok(2), host.exec("setIsLogin", false));
        start(3);
        host.advertiseLobby();
        // Without this wait the empty assertions below could pass before the events were processed
        // at all.
        assertTrue(asked(2));
        assertEquals(List.of(), host.notifications());
        assertEquals(List.of(), host.poll());
    }

    @Test
    public void loginChangeClearsDeliveredBlockedAndSeenTypes() {
        host.exec("registerCallback");
        host.exec("setIsLogin", true);
        host.exec("setBlockedPayload", "offer");
        // Ids 1 to 3 went to registerCallback, setIsLogin and setBlockedPayload, and start takes 4
        // and 5, so the next setIsLogin is 6.
        start(4);
        // A short lifetime lets the lobby go inactive soon after the last sighting, so a second
        // entry can be produced.
        beacons.setBeaconLifeTimeMillis(1000);
        host.advertiseLobby();
        assertEquals(List.of("S11 ElderexSDKCordova1 swelcome"), host.results(1));
        // Setting the same login value again still counts as a change. The resume poll below stays
        // empty because the seen types were cleared, and "offer" comes back because the block was
        // cleared.
        assertEquals(ok(6), host.exec("setIsLogin", true));
        host.webView.handleResume(true);
        assertEquals(List.of(), host.poll());
        // out of range past the beacon's lifetime, then in again: both types notify again
        assertTrue(SdkTestSupport.await(() -> !beacons.areaIsActive(beacons.areas().get(0))));
        host.advertiseLobby();
        assertEquals(List.of("S11 ElderexSDKCordova1 soffer", "S11 ElderexSDKCordova1 swelcome"), host.results(2));
    }

    @Test
    public void blockedPayloadTypeNotifiesNoMoreOtherTypesStillDo() {
        host.exec("registerCallback");
        host.exec("setIsLogin", true);
        assertEquals(ok(3), host.exec("setBlockedPayload", "offer"));
        start(4);
        host.advertiseLobby();
        assertEquals(List.of("S11 ElderexSDKCordova1 swelcome"), host.results(1));
        assertTrue(asked(2));
        // Only the unblocked rule posts a system notification.
        assertTrue(SdkTestSupport.await(() -> host.notifications().equals(List.of("Welcome"))));
        assertEquals(List.of(), host.poll());
    }

    @Test
    public void startWithPermissionStartsTheBeaconManagerWithThePluginDelegate() {
        start(1);
        ElderexDelegate delegate = (ElderexDelegate) beacons.areaDelegate();
        // The delegate holds the very plugin instance the web view's plugin manager returns.
        assertSame(host.webView.getPluginManager().getPlugin(CordovaHost.SERVICE), ReflectionHelpers.getField(delegate, "plugin"));
        assertTrue(beacons.automaticUserNotificationSendingIsEnabled());
        // Restarts come only through the broadcasts tested below.
        assertFalse(beacons.automaticRestartEnabled());
    }

    @Test
    public void startWithoutPermissionExplainsAsksAndStartsOnGrant() throws Exception {
        shadowOf(host.support.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // With a rationale to show, start returns nothing and requests no permission until the
        // dialog is dismissed.
        assertEquals(List.of(), host.exec("start"));
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This app needs location access", shadowOf(rationale).getTitle().toString());
        assertNull(shadowOf(host.activity).getLastRequestedPermission());
        rationale.dismiss();
        // Runs the dismiss handling queued on the main looper, which is what sends the permission
        // request.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        host.answerPermission(true);
        // start's id 1 was answered only after the grant, so the result is picked up by polling.
        assertEquals(ok(1), host.poll());
        host.support.runService();
        assertTrue(SdkTestSupport.await(beacons::isMonitoring));
    }

    @Test
    public void refusedPermissionShowsTheDialogAndDoesNotStart() throws Exception {
        assertEquals(List.of(), host.exec("start"));
        host.answerPermission(false);
        assertEquals("Location Permission NOT granted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        host.support.runService();
        assertFalse(beacons.isMonitoring());
        // Status 9 with keep unset is a final failure for start's callback.
        assertEquals(List.of("F09 ElderexSDKCordova1 sLocation permission was NOT granted"), host.poll());
    }

    @Test
    public void stopStopsMonitoring() {
        start(1);
        // start(1) used ids 1 and 2.
        assertEquals(ok(3), host.exec("stop"));
        host.support.runService();
        assertTrue(SdkTestSupport.await(() -> !beacons.isMonitoring()));
    }

    @Test
    public void resumeSendsTheSeenTypesAgainInOrder() {
        host.exec("registerCallback");
        host.exec("setIsLogin", true);
        start(3);
        host.advertiseLobby();
        // Drains the two live results so the poll after resume holds only what resume sends again.
        host.results(2);
        host.webView.handlePause(true);
        host.webView.handleResume(true);
        // The types seen so far are sent again in the order they first arrived.
        assertEquals(List.of("S11 ElderexSDKCordova1 soffer", "S11 ElderexSDKCordova1 swelcome"), host.poll());
    }

    @Test
    public void restartBroadcastsStartTheBeaconManagerWithTheLastPluginsDelegate() {
        host.grantLocation();
        host.exec("setAppNamespace", "demo");
        Object plugin = host.webView.getPluginManager().getPlugin(CordovaHost.SERVICE);
        // An unrelated action must not start monitoring.
        new ElderexReceiver().onReceive(host.support.app, new Intent("com.example.OTHER"));
        host.support.runService();
        assertFalse(beacons.isMonitoring());
        for (String action : new String[] {ElderexService.ACTION_SERVICE_RESTARTED, ElderexService.ACTION_RESTART_SERVICE,
                ElderexService.ACTION_SERVICE_RESTARTED_WITH_EVENT}) {
            host.support.app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            host.support.runService();
            assertTrue(action, SdkTestSupport.await(beacons::isMonitoring));
            assertSame(plugin, ReflectionHelpers.getField(beacons.areaDelegate(), "plugin"));
            // Stopping between broadcasts makes each action's own start observable.
            beacons.stop();
            host.support.runService();
            assertTrue(SdkTestSupport.await(() -> !beacons.isMonitoring()));
        }
    }

    /** After a process restart no plugin call has run yet: events are declined as while logged out, and their counts given back. */
    @Test
    public void aRestartBeforeAnyPluginCallDeclinesEvents() throws Exception {
        host.grantLocation();
        host.exec("setAppNamespace", "demo");
        // Leaves no plugin set, as the Javadoc describes for a process restart.
        Bar.getBar().setSelf(null);
        host.support.app.sendBroadcast(new Intent(ElderexService.ACTION_SERVICE_RESTARTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.monitoring());
        host.advertiseLobby();
        assertTrue(asked(2));
        // Gives the declined events time to hand their global counts back before the count is
        // read.
        SdkTestSupport.settle(1);
        // Each declined event gave its count back, so the total is 0.
        assertEquals(0, GlobalLimitsCounterPersistor.getInstance(host.support.app).getCurrentCounter(new GlobalLimitsCounter()));
        assertEquals(List.of(), host.notifications());
    }

    @Test
    public void unknownActionIsReportedAsInvalid() {
        // Status 7 marks an unknown action.
        assertEquals(List.of("F07 ElderexSDKCordova1 sInvalid action"), host.exec("bogus"));
    }
}
