package com.elderex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import com.elderex.beacon.Region;
import com.elderex.beacon.UBeaconTest;
import com.elderex.beacon.obfuscated.ExpiryTimer;
import com.elderex.beacon.service.UBeaconService;

import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Beacon monitoring end to end: areas from the backend replacement, iBeacon frames through the shadow scanner. */
@RunWith(RobolectricTestRunner.class)
public class BeaconMonitoringTest {

    static final String LOBBY_UUID = "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d";

    private SdkTestSupport support;
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private ElderexBeaconManager manager;

    @Before
    public void setUp() throws Exception {
        support = new SdkTestSupport();
        shadowOf(support.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // in the background the SDK posts notifications instead of opening the rule's URL
        shadowOf(support.app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
    }

    @After
    public void tearDown() throws Exception {
        if (manager != null) {
            manager.stop();
            support.runService();
        }
        support.close();
    }

    @Test
    public void lobbyFrameEntersFiresAndNotifiesThenSilenceExits() throws Exception {
        start(new Delegate());
        ElderexArea lobby = manager.areas().get(0);
        assertTrue(manager.areaIsMonitored(lobby));
        assertFalse(manager.areaIsActive(lobby));

        advertise(100, 1, -65);
        assertTrue(SdkTestSupport.await(() -> calls.contains("rule 1 12") && notifications().contains("You entered the lobby")));
        assertTrue(calls.containsAll(List.of("entered 12", "should 1 12")));
        assertTrue(manager.areaIsActive(lobby));

        // silent past the beacon's life time
        SdkTestSupport.await(() -> calls.contains("rule 2 12") && notifications().contains("You left the lobby"));
        System.out.println("DEBUG " + calls + " " + notifications());
        assertTrue(SdkTestSupport.await(() -> calls.contains("rule 2 12") && notifications().contains("You left the lobby")));
        assertTrue(calls.contains("exited 12"));
        assertFalse(manager.areaIsActive(lobby));
    }

    /** Starts the beacon manager on the demo namespace and waits for the lobby to be monitored. */
    private void start(ElderexAreaDelegate delegate) {
        ElderexSDK sdk = ElderexSDK.getSharedInstance(support.app, support.server.baseUrl());
        sdk.setNamespace("demo");
        manager = sdk.getBeaconManager();
        manager.setAreaDelegate(delegate);
        manager.setBeaconLifeTimeMillis(2000);
        assertTrue(manager.start());
        support.runService();
        assertTrue(SdkTestSupport.await(() -> manager.isMonitoring() && manager.areas() != null && manager.areas().size() == 1
                && !BluetoothScan.callbacks().isEmpty()));
    }

    /** A frame of a lobby-UUID beacon to every running scan, then the end of a scan cycle. */
    private void advertise(int major, int minor, int rssi) {
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(UBeaconTest.frame(LOBBY_UUID, major, minor, -59)), rssi, 0);
        for (ScanCallback callback : BluetoothScan.callbacks()) {
            callback.onScanResult(1, result);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        support.runService();
    }

    private List<String> notifications() {
        return shadowOf(support.app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))).collect(Collectors.toList());
    }

    static final class BluetoothScan {
        static java.util.Set<ScanCallback> callbacks() {
            return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
        }
    }

    private class Delegate implements ElderexAreaDelegate {
        public boolean shouldNotifyUserForEvent(ElderexEvent event) {
            calls.add("should " + event.eventKind() + " " + event.area().id());
            return true;
        }

        public void areaEntered(ElderexArea area) {
            calls.add("entered " + area.id());
        }

        public void areaExited(ElderexArea area) {
            calls.add("exited " + area.id());
        }

        public void notifyUserForEvent(ElderexEvent event) {
            calls.add("notify " + event.eventKind() + " " + event.area().id());
        }

        public boolean notifyServer(URL url) {
            return true;
        }

        public void notificationActionTriggeredForEvent(ElderexEvent event, String actionToken) {
        }

        public boolean statusChanged(int status) {
            calls.add("status " + status);
            return true;
        }

        public void positionChanged(Location location) {
        }

        public void ruleFiredForEvent(ElderexEvent event) {
            calls.add("rule " + event.eventKind() + " " + event.area().id());
        }
    }
}
