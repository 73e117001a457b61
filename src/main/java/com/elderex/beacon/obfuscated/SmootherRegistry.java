/*
 * Keeps one RssiSmoother per beacon in a raw map. Each pruneAndCollect pass recomputes averages
 * only for smoothers updated since the last pass, and returns their beacons when samples remain.
 */
package com.elderex.beacon.obfuscated;

import com.elderex.beacon.UBeacon;
import com.elderex.beacon.service.Callback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class SmootherRegistry {
    public HashMap smoothers = new HashMap();
    public long lastCheck = 0;
    public Callback callback;

    public SmootherRegistry(Callback callback) {
        this.callback = callback;
    }

    public final synchronized HashSet pruneAndCollect() {
        HashMap expurged = new HashMap();
        HashSet fresh = new HashSet();
        synchronized (this.smoothers) {
            for (UBeacon beacon : (Set<UBeacon>) this.smoothers.keySet()) {
                RssiSmoother smoother = (RssiSmoother) this.smoothers.get(beacon);
                if (smoother.updated) {
                    smoother.computeAverage();
                    if (smoother.samples.size() > 0) {
                        fresh.add(smoother.beacon);
                    }
                }
                // beacons without samples left are dropped
                if (smoother.samples.size() > 0) {
                    smoother.updated = false;
                    expurged.put(beacon, smoother);
                }
            }
            // Smoothers left with no samples after averaging are not copied into the new map, so
            // their beacons leave the registry. The smoothers that are kept are marked not
            // updated, so the next pass skips them until new samples arrive.
            this.smoothers = expurged;
        }
        return fresh;
    }
}
