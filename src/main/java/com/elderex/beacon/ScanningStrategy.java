package com.elderex.beacon;

/**
 * How the beacon scan runs: the length of a scan cycle, the pause between cycles and the number
 * of RSSI samples kept per beacon.
 */
public class ScanningStrategy {
    /**
     * The RssiSmoother reads this value through the manager's static strategy.
     */
    private int rssiAveragingBufferSize = 20;
    /**
     * At the default of 1100 ms, ranged results arrive about once a second.
     */
    private long scanPeriodMillis = 1100L;
    /**
     * At 0, the next cycle is posted as soon as the previous one ends.
     */
    private long betweenScanPeriodMillis = 0L;

    public ScanningStrategy() {
    }

    public int getRssiAveragingBufferSize() {
        return rssiAveragingBufferSize;
    }

    /**
     * Length of a scan cycle; ranged beacons are delivered at the end of each cycle.
     */
    public long getScanPeriodMillis() {
        return scanPeriodMillis;
    }

    /**
     * scanStart reads this value at every cycle start, so a change applies from the next cycle.
     */
    public void setScanPeriodMillis(long scanPeriodMillis) {
        this.scanPeriodMillis = scanPeriodMillis;
    }

    public long getBetweenScanPeriodMillis() {
        return betweenScanPeriodMillis;
    }
}
