package com.elderex.beacon.monitor;

import static com.elderex.beacon.UBeaconTest.UUID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.elderex.beacon.BleNotAvailableException;
import com.elderex.beacon.Region;
import com.elderex.beacon.UBeacon;
import com.elderex.beacon.UBeaconTest;
import com.elderex.beacon.obfuscated.ExpiryTimer;
import com.elderex.beacon.service.UBeaconService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UBeaconMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UBeaconMonitor monitor = UBeaconMonitor.getInstance(app);
    private final Region region = new Region("r", UUID, null, null);
    private final List<String> events = new ArrayList<>();
    private final List<List<UBeacon>> ranged = new ArrayList<>();

    /**
     * The monitor comes from getInstance, so stop its scan and drop this test's listener before
     * the next test.
     */
    @After
    public void tearDown() {
        monitor.deinit();
        monitor.removeAllEventListeners();
    }

    private void start() {
        // init throws BleNotAvailableException without this feature; see
        // initWithoutBluetoothLeThrows.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        monitor.addEventListener(new EventListener() {
            public void onMonitorReady() { events.add("ready"); }
            public void rangedBeacons(Region r, List<UBeacon> beacons) { ranged.add(beacons); }
            public void enteredRegion(Region r) { events.add("entered " + r.getUniqueId()); }
            public void exitedRegion(Region r) { events.add("exited " + r.getUniqueId()); }
        });
        monitor.init(app);
        assertTrue(monitor.startMonitoring(region));
        // Lets the main looper run what the start posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    /** Advertises a beacon to the running scan, then lets the scan cycle end. */
    private void advertise(String uuid) {
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(UBeaconTest.frame(uuid, 7, 9, -59)), -65, 0);
        // Assumes a single scan callback, the one this monitor registered.
        scanner().getScanCallbacks().iterator().next().onScanResult(1, result);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void monitoringEntersRangesAndExits() throws Exception {
        start();
        // A UUID differing only in its first digit matches no region: no entry and nothing ranged.
        advertise("1" + UUID.substring(1));
        assertEquals(List.of("ready"), events);
        assertTrue(ranged.isEmpty());

        advertise(UUID);
        assertEquals(List.of("ready", "entered r"), events);
        UBeacon beacon = ranged.get(0).get(0);
        assertEquals(UUID, beacon.getProximityUuid());
        assertEquals(7, beacon.getMajor());
        assertEquals(9, beacon.getMinor());
        // RSSI -65 against tx power -59 gives about 2.01 and proximity 2.
        assertEquals(2.01, beacon.getDistance(), 0.01);
        assertEquals(2, beacon.getProximity());

        // silent past the expiry
        Field field = UBeaconService.class.getDeclaredField("monitored");
        field.setAccessible(true);
        ((Map<Region, ExpiryTimer>) field.get(null)).get(region).startedAt -= 11000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(List.of("ready", "entered r", "exited r"), events);
    }

    @Test
    public void stopAndDeinitStopTheScan() {
        start();
        assertEquals(1, scanner().getActiveScans().size());
        // A region already monitored is refused; stopping the last one ends the scan.
        assertFalse(monitor.startMonitoring(region));
        assertTrue(monitor.stopMonitoring(region));
        assertTrue(scanner().getActiveScans().isEmpty());

        monitor.startMonitoring(region);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scanner().getActiveScans().size());
        monitor.deinit();
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    @Test
    public void initWithoutBluetoothLeThrows() {
        // Runs in a fresh environment where the Bluetooth LE feature was never set.
        assertThrows(BleNotAvailableException.class, () -> monitor.init(app));
    }
}
