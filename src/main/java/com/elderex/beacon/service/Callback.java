package com.elderex.beacon.service;

import com.elderex.beacon.MonitorNotifier;
import com.elderex.beacon.RangeNotifier;
import com.elderex.beacon.Region;
import com.elderex.beacon.UBeacon;
import com.elderex.beacon.UBeaconManager;

import java.util.Collection;

/**
 * Delivers the results of one region to the notifiers the manager holds at that moment.
 */
public class Callback {
    private final UBeaconManager manager;

    /**
     * Holds the manager rather than its notifiers, so a notifier set later is still used.
     */
    public Callback(UBeaconManager manager) {
        this.manager = manager;
    }

    public void rangedBeacons(Region region, Collection<UBeacon> beacons) {
        RangeNotifier notifier = manager.getRangeNotifier();
        if (notifier != null) {
            // Without a notifier, the cycle's result is dropped, not queued.
            notifier.didRangeBeaconsInRegion(beacons, region);
        }
    }

    /**
     * Returns false when no monitor notifier is set yet, so nothing was delivered.
     */
    public boolean monitorState(Region region, boolean inside) {
        MonitorNotifier notifier = manager.getMonitorNotifier();
        if (notifier == null) {
            return false;
        }
        if (inside) {
            notifier.didEnterRegion(region);
        } else {
            notifier.didExitRegion(region);
        }
        // The enter or exit call comes first, then the state call, both to the same notifier.
        notifier.didDetermineStateForRegion(inside ? 1 : 0, region);
        return true;
    }
}
