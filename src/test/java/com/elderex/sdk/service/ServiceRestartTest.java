package com.elderex.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.elderex.sdk.ElderexAreaDelegate;
import com.elderex.sdk.ElderexBeaconManager;
import com.elderex.sdk.ElderexSDK;
import com.elderex.sdk.SdkTestSupport;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Automatic restart after boot and task removal, and the service stopping itself when idle. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRestartTest {

    private SdkTestSupport support;
    private ElderexSDK sdk;
    private ElderexBeaconManager beacons;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        support = new SdkTestSupport();
        // Bluetooth LE is reported before the SDK is created.
        shadowOf(support.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        sdk = ElderexSDK.getSharedInstance(support.app, support.server.baseUrl());
        sdk.setNamespace("demo");
        beacons = sdk.getBeaconManager();
        preferences = support.app.getSharedPreferences("com.elderex.sdk.PREFERENCE_ELDEREX", 0);
    }

    @After
    public void tearDown() throws Exception {
        support.close();
    }

    private boolean wasRunning() {
        return preferences.getBoolean("com.elderex.sdk.PREF_BEACON_MANAGER_WAS_RUNNING", false);
    }

    /** Starts the beacon manager through the service, as an app does. */
    private void startBeacons() {
        // The service must handle the start before the manager monitors and the running flag is
        // stored.
        assertTrue(beacons.start());
        support.runService();
        assertTrue(SdkTestSupport.await(() -> beacons.isMonitoring() && wasRunning()));
    }

    /** After a reboot the process is new: nothing monitors, and the boot receiver runs. */
    private void reboot() throws Exception {
        // Only the monitoring flag is cleared; singletons, preferences and the delegate stay,
        // which is why the same delegate is expected afterwards.
        com.elderex.sdk.implementation.ElderexSDK.requireInstance().getBeaconManager().monitoring = false;
        new ElderexBootReceiver().onReceive(support.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        support.runService();
        // A second pass delivers the starts that the first pass's commands queued.
        support.runService();
    }

    @Test
    public void afterBootOnlyTheManagerThatRanWithAutoRestartStartsAgain() throws Exception {
        ElderexAreaDelegate delegate = new SdkTestSupport.RecordingDelegate(new ArrayList<>(), new ArrayList<>(), () -> true);
        beacons.setAreaDelegate(delegate);
        beacons.setAutomaticRestart(true);
        assertTrue(beacons.automaticRestartEnabled());
        startBeacons();
        reboot();
        assertTrue(shadowOf(support.app).getBroadcastIntents().stream().anyMatch(i -> ElderexService.ACTION_SERVICE_RESTARTED.equals(i.getAction())));
        assertTrue(beacons.isMonitoring());
        assertSame(delegate, beacons.areaDelegate());
        // The geofence manager was never started, so the boot must not start it.
        assertFalse(sdk.getGeofenceManager().isMonitoring());
    }

    @Test
    public void aManagerTheUserStoppedIsNotRestarted() throws Exception {
        beacons.setAutomaticRestart(true);
        startBeacons();
        // Stopping clears the running flag, so a later boot leaves the manager off.
        beacons.stop();
        support.runService();
        assertFalse(wasRunning());
        reboot();
        assertFalse(beacons.isMonitoring());
    }

    @Test
    public void removingTheTaskSetsTheRestartAlarmOnlyWhenAutoRestartIsOn() {
        ElderexService service = support.runService();
        // With automatic restart off, removing the task must set no alarm.
        service.onTaskRemoved(null);
        AlarmManager alarms = support.app.getSystemService(AlarmManager.class);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        beacons.setAutomaticRestart(true);
        sdk.setAutoRestartDelayMillis(5000);
        service.onTaskRemoved(null);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The looper clock does not move between setting the alarm and this check, so the trigger
        // is exactly now plus the 5000 ms delay.
        assertEquals(SystemClock.elapsedRealtime() + 5000, alarm.getTriggerAtMs());
        assertEquals(ElderexService.ACTION_RESTART_SERVICE, shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void theServiceStopsItselfWhenNoManagerMonitors() {
        startBeacons();
        ElderexService service = support.runService();
        // The geofence manager stopping must not stop the service while beacons still monitor.
        support.app.startService(new Intent(support.app, ElderexService.class).setAction(ElderexService.ACTION_GEOFENCE_MANAGER_STOPPED));
        support.runService();
        assertFalse(shadowOf(service).isStoppedBySelf());
        beacons.stop();
        support.runService();
        // Each poll hands over queued intents again, as the stop may take more than one pass.
        assertTrue(SdkTestSupport.await(() -> { support.runService(); return shadowOf(service).isStoppedBySelf(); }));
        // The service stops itself, but its bind connections stay.
        assertFalse(shadowOf(support.app).getUnboundServiceConnections().isEmpty());
    }
}
