package com.elderex.beacon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.elderex.beacon.service.Callback;
import com.elderex.beacon.service.UBeaconService;

import java.util.HashMap;

/**
 * Binds consumers to the {@link UBeaconService} and starts and stops ranging and monitoring of
 * regions. Starts and stops apply at once, bound or not; the notifiers are read at delivery time.
 */
public class UBeaconManager {
    /**
     * One manager per process. The context argument is not stored.
     */
    private static UBeaconManager instance;
    /**
     * Static, since the RssiSmoother reads it without a manager at hand.
     */
    private static ScanningStrategy scanningStrategy = new ScanningStrategy();
    private final HashMap<UBeaconConsumer, ServiceConnection> connections = new HashMap<>();
    private RangeNotifier rangeNotifier;
    private MonitorNotifier monitorNotifier;

    private UBeaconManager() {
    }

    public static synchronized UBeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new UBeaconManager();
        }
        return instance;
    }

    public static ScanningStrategy getScanningStrategy() {
        return scanningStrategy;
    }

    /**
     * A null strategy restores the default one.
     */
    public void setScanningStrategy(ScanningStrategy strategy) {
        // The field is static, so this affects every caller. scanStart reads it again at each
        // cycle start.
        scanningStrategy = strategy != null ? strategy : new ScanningStrategy();
    }

    /**
     * The service is bound with the consumer's application context; a second bind of the same
     * consumer is ignored.
     */
    public void bind(final UBeaconConsumer consumer) {
        // The check and the put share one lock, so two threads binding the same consumer bind only
        // once.
        synchronized (connections) {
            if (connections.containsKey(consumer)) {
                return;
            }
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // onServiceDisconnected does nothing. The consumer stays recorded until
                    // unBind.
                    consumer.onIBeaconServiceConnect();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            // The consumer is recorded before bindService is called, whatever bindService returns.
            connections.put(consumer, connection);
            consumer.bindService(new Intent(consumer.getApplicationContext(), UBeaconService.class), connection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    public boolean isBound(UBeaconConsumer consumer) {
        synchronized (connections) {
            return connections.containsKey(consumer);
        }
    }

    public void unBind(UBeaconConsumer consumer) {
        synchronized (connections) {
            // A consumer that was never bound is a no-op.
            ServiceConnection connection = connections.remove(consumer);
            if (connection != null) {
                consumer.unbindService(connection);
            }
        }
    }

    public RangeNotifier getRangeNotifier() {
        return rangeNotifier;
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        this.rangeNotifier = notifier;
    }

    public MonitorNotifier getMonitorNotifier() {
        return monitorNotifier;
    }

    public void setMonitorNotifier(MonitorNotifier notifier) {
        this.monitorNotifier = notifier;
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        // A new Callback is made on every call, but the service keeps the first one for a region.
        // Each Callback reads the same manager, so either delivers the same way.
        UBeaconService.startRanging(region, new Callback(this));
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        // Stops the region for every caller that started an equal region, because regions are
        // keyed by unique id.
        UBeaconService.stopRanging(region);
    }

    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        UBeaconService.startMonitoring(region, new Callback(this));
    }

    public void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        UBeaconService.stopMonitoring(region);
    }
}
