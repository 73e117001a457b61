package com.elderex.beacon.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.elderex.beacon.Region;
import com.elderex.beacon.UBeacon;
import com.elderex.beacon.UBeaconManager;
import com.elderex.beacon.obfuscated.BluetoothScanListener;
import com.elderex.beacon.obfuscated.ExpiryTimer;
import com.elderex.beacon.obfuscated.RssiSmoother;
import com.elderex.beacon.obfuscated.ScanClock;
import com.elderex.beacon.obfuscated.SmootherRegistry;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The beacon scan engine. Its state is process-wide, not tied to the service instance: regions
 * are started and stopped at once, bound or not. The scan runs in cycles on the main looper while
 * any region is monitored or ranged; ranged beacons and exits are delivered at each cycle end.
 */
public class UBeaconService extends Service {
    /**
     * Keyed by the region's unique id. Each value keeps the callback given at the first start.
     */
    private static final HashMap<Region, ExpiryTimer> monitored = new HashMap<>();
    private static final HashMap<Region, SmootherRegistry> ranged = new HashMap<>();
    private static Handler handler;
    private static boolean scanning = false;
    /**
     * The scanner of the running cycle, null between cycles or while Bluetooth is off. A scan may
     * deliver results inside startScan, on the thread holding the (re-entrant) lock.
     */
    private static BluetoothLeScanner scanner;

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    public static synchronized void startMonitoring(Region region, Callback callback) {
        // A repeated start of an equal region keeps the first timer and only makes sure the scan
        // runs.
        if (!monitored.containsKey(region)) {
            monitored.put(region, new ExpiryTimer(callback));
        }
        startScanning();
    }

    /**
     * Stopping while inside the region sends no exit.
     */
    public static synchronized void stopMonitoring(Region region) {
        // Removing a region that is not monitored is harmless, and the idle check still runs.
        monitored.remove(region);
        stopScanningWhenIdle();
    }

    public static synchronized void startRanging(Region region, Callback callback) {
        if (!ranged.containsKey(region)) {
            ranged.put(region, new SmootherRegistry(callback));
        }
        startScanning();
    }

    public static synchronized void stopRanging(Region region) {
        ranged.remove(region);
        stopScanningWhenIdle();
    }

    private static void startScanning() {
        // The flag keeps a second start from posting another scanStart loop.
        if (!scanning) {
            scanning = true;
            handler = new Handler(Looper.getMainLooper());
            handler.post(scanStart);
        }
    }

    /**
     * The scan stops at once when no region is left.
     */
    private static void stopScanningWhenIdle() {
        if (scanning && monitored.isEmpty() && ranged.isEmpty()) {
            scanning = false;
            handler.removeCallbacks(scanStart);
            handler.removeCallbacks(scanEnd);
            if (scanner != null) {
                // Stopped under the lock, so no scan keeps running once no region is left.
                scanner.stopScan(scanCallback);
                scanner = null;
            }
        }
    }

    /**
     * The copy is taken under the class lock. The loops below can then run while regions are
     * started or stopped.
     */
    private static synchronized <V> List<Map.Entry<Region, V>> snapshot(HashMap<Region, V> regions) {
        return new ArrayList<>(regions.entrySet());
    }

    private static final Runnable scanStart = new Runnable() {
        @Override
        public void run() {
            synchronized (UBeaconService.class) {
                // A stop may have run after this was posted.
                if (!scanning) {
                    return;
                }
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // null while Bluetooth is off: this cycle is skipped, the next one tries again
                scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
                if (scanner != null) {
                    // no filters: a non-null list lets through only what matches one of them
                    scanner.startScan(null, new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
                }
                // Drops any pending end, so only one end is queued per cycle.
                handler.removeCallbacks(scanEnd);
                handler.postDelayed(scanEnd, UBeaconManager.getScanningStrategy().getScanPeriodMillis());
            }
        }
    };

    private static final Runnable scanEnd = new Runnable() {
        @Override
        public void run() {
            synchronized (UBeaconService.class) {
                if (scanner != null) {
                    scanner.stopScan(scanCallback);
                    scanner = null;
                }
            }
            // Runs outside the lock, so notifiers can start or stop regions from their callbacks.
            listener.onScanStopped();
            synchronized (UBeaconService.class) {
                // removed first, so a stop and start during this cycle end leaves one loop
                if (scanning) {
                    handler.removeCallbacks(scanStart);
                    handler.postDelayed(scanStart, UBeaconManager.getScanningStrategy().getBetweenScanPeriodMillis());
                }
            }
        }
    };

    private static final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results without a scan record are ignored.
            if (result.getScanRecord() != null) {
                listener.onDeviceFound(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
        }
    };

    private static final BluetoothScanListener listener = new BluetoothScanListener() {
        /**
         * Monitoring comes first: an entry starts ranging the region, and the beacon that caused
         * it is then ranged too.
         */
        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
            UBeacon beacon = UBeacon.fromScanData(scanRecord, rssi, device);
            if (beacon == null) {
                return;
            }
            // elapsedRealtime counts from boot, including sleep, and ignores wall-clock changes.
            ScanClock.getInstance().timestamp = SystemClock.elapsedRealtime();
            for (Map.Entry<Region, ExpiryTimer> entry : snapshot(monitored)) {
                ExpiryTimer timer = entry.getValue();
                if (!entry.getKey().matchesBeacon(beacon)) {
                    continue;
                }
                // not armed while no notifier takes the entry, so it is told once one is set
                if (timer.armed || timer.callback.monitorState(entry.getKey(), true)) {
                    // Each matching sighting moves startedAt to the current wall-clock millis.
                    timer.armed = true;
                    timer.startedAt = new Date().getTime();
                }
            }
            for (Map.Entry<Region, SmootherRegistry> entry : snapshot(ranged)) {
                SmootherRegistry registry = entry.getValue();
                if (!entry.getKey().matchesBeacon(beacon)) {
                    continue;
                }
                // the registry replaces its map when pruning, so the lock is the registry's
                synchronized (registry) {
                    // Keys use beacon equality of uuid, major and minor, so later advertisements
                    // update the same smoother.
                    RssiSmoother smoother = (RssiSmoother) registry.smoothers.get(beacon);
                    if (smoother == null) {
                        // The first sighting seeds the smoother with this beacon.
                        registry.smoothers.put(beacon, new RssiSmoother(beacon));
                    } else {
                        smoother.update(beacon);
                    }
                }
            }
        }

        /**
         * Every ranged region gets its beacons of the cycle, even none; a monitored region whose
         * beacons were silent past the expiry is exited.
         */
        @Override
        public void onScanStopped() {
            for (Map.Entry<Region, SmootherRegistry> entry : snapshot(ranged)) {
                SmootherRegistry registry = entry.getValue();
                // Pruning happens before lastCheck moves to the current wall-clock millis.
                HashSet fresh = registry.pruneAndCollect();
                registry.lastCheck = new Date().getTime();
                // Called even when fresh is empty, so listeners also learn that no beacon was
                // seen.
                registry.callback.rangedBeacons(entry.getKey(), fresh);
            }
            for (Map.Entry<Region, ExpiryTimer> entry : snapshot(monitored)) {
                ExpiryTimer timer = entry.getValue();
                if (timer.checkExpired()) {
                    timer.callback.monitorState(entry.getKey(), false);
                }
            }
        }
    };
}
