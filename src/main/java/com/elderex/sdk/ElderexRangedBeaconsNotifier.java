package com.elderex.sdk;

import java.util.List;

/**
 * Receives every batch of ranged beacons; register it through setRangedBeaconsNotifier.
 */
public interface ElderexRangedBeaconsNotifier {

    /**
     * Called with the list of beacons ranged near the device.
     *
     * @param beacons
     */
    public void didRangeBeacons(List<ElderexBeacon> beacons);
}
