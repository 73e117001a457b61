package com.elderex.example;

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

import com.elderex.beacon.UBeaconTest;
import com.elderex.sdk.ElderexArea;
import com.elderex.sdk.ElderexAreaDelegate;
import com.elderex.sdk.ElderexBeaconManager;
import com.elderex.sdk.ElderexCompletionCallback;
import com.elderex.sdk.ElderexEvent;
import com.elderex.sdk.ElderexSDK;
import com.elderex.sdk.ElderexUser;
import com.elderex.sdk.SdkTestSupport;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK used as a library by a native app: start beacon monitoring on the demo namespace of the
 * backend replacement, then let the lobby beacon be seen once. Run with
 * mvn -B -q test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Throwable {
        // the host's side: backend replacement, BLE feature, app in the background
        SdkTestSupport host = new SdkTestSupport();
        // The SDK needs the BLE feature to scan.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // With no running app processes reported, the app counts as in the background, as the
        // comment above says.
        shadowOf(host.app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());

        // the app's side
        ElderexSDK sdk = ElderexSDK.getSharedInstance(host.app, host.server.baseUrl());
        sdk.setNamespace("demo");
        sdk.setUserInformation(new User(), new ElderexCompletionCallback() {
            public void onSuccess() {
                System.out.println("user registered");
            }

            public void onError(String message) {
                System.out.println("user not registered: " + message);
            }
        });
        ElderexBeaconManager beacons = sdk.getBeaconManager();
        beacons.setAreaDelegate(new Delegate());
        beacons.setEnableAutomaticServerNotificationSending(false);
        // With a 2 s lifetime the single sighting below expires, so the lobby can be left as well
        // as entered.
        beacons.setBeaconLifeTimeMillis(2000);
        beacons.start();
        host.runService();
        // The example ignores await's result and goes on with whatever has arrived, so a timeout
        // shows in the printed lines rather than as a failure.
        SdkTestSupport.await(() -> beacons.areas() != null && !beacons.areas().isEmpty() && !scans().isEmpty());
        System.out.println("monitoring " + beacons.isMonitoring() + ", areas " + beacons.areas().size());

        // the Lobby beacon (uuid 0a1b2c3d-..., major 100, minor 1) seen once by the scanner stand-in
        ScanResult frame = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(UBeaconTest.frame(UBeaconTest.UUID, 100, 1, -59)), -65, 0);
        for (ScanCallback scan : scans()) {
            // Callback type 1 is ScanSettings.CALLBACK_TYPE_ALL_MATCHES. Every registered scanner
            // gets the frame.
            scan.onScanResult(1, frame);
        }
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // Waits for two notifications; the count printed is whatever had arrived when await
        // returned.
        SdkTestSupport.await(() -> shadowOf(notifications).getAllNotifications().size() == 2);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        beacons.stop();
        host.runService();
        host.close();
    }

    /**
     * The shadow scanner keeps the callbacks the SDK registered, so frames can be fed in by hand.
     */
    private static java.util.Set<ScanCallback> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    private static final class User implements ElderexUser {
        public String userId() {
            return "alice";
        }

        public Collection<String> tags() {
            return List.of("visitor");
        }

        public Map<String, String> properties() {
            return Map.of("language", "en");
        }
    }

    private static final class Delegate implements ElderexAreaDelegate {
        public boolean shouldNotifyUserForEvent(ElderexEvent event) {
            System.out.println("shouldNotifyUserForEvent " + kind(event));
            // Approving every event lets the SDK post its notifications.
            return true;
        }

        public void areaEntered(ElderexArea area) {
            System.out.println("areaEntered " + area.name() + " (" + area.id() + ")");
        }

        public void areaExited(ElderexArea area) {
            System.out.println("areaExited " + area.name() + " (" + area.id() + ")");
        }

        public void notifyUserForEvent(ElderexEvent event) {
            System.out.println("notifyUserForEvent " + kind(event));
        }

        public boolean notifyServer(URL url) {
            System.out.println("notifyServer " + url);
            return true;
        }

        public void notificationActionTriggeredForEvent(ElderexEvent event, String actionToken) {
            System.out.println("notificationActionTriggeredForEvent " + actionToken);
        }

        public boolean statusChanged(int status) {
            System.out.println("statusChanged " + status);
            return true;
        }

        public void positionChanged(Location location) {
            System.out.println("positionChanged " + location);
        }

        public void ruleFiredForEvent(ElderexEvent event) {
            System.out.println("ruleFiredForEvent " + kind(event));
        }

        private static String kind(ElderexEvent event) {
            return (event.eventKind() == ElderexEvent.ENTERED ? "entry" : "exit") + " of " + event.area().name()
                    + ", rule " + event.rule().id();
        }
    }
}
