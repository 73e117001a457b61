package com.elderex.beacon;

/**
 * Told when beacons of a monitored region are first seen and when they have been silent too long.
 */
public interface MonitorNotifier {

    /**
     * Called on entry and followed by didDetermineStateForRegion with state 1.
     */
    void didEnterRegion(Region region);

    /**
     * Called on exit and followed by didDetermineStateForRegion with state 0.
     */
    void didExitRegion(Region region);

    /**
     * state is 1 when inside the region, 0 when outside.
     */
    void didDetermineStateForRegion(int state, Region region);
}
