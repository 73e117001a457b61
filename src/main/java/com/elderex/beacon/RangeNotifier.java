package com.elderex.beacon;

import java.util.Collection;

/**
 * Told at the end of each scan cycle of the beacons seen in a ranged region, possibly none.
 */
public interface RangeNotifier {

    /**
     * The region is the one given when ranging first started for that unique id.
     */
    void didRangeBeaconsInRegion(Collection<UBeacon> beacons, Region region);
}
