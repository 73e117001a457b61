package com.elderex.beacon.obfuscated;

import android.os.SystemClock;

import com.elderex.beacon.UBeacon;
import com.elderex.beacon.UBeaconManager;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Encapsulates a perceived signal strength as it is seen repeatedly over a period of time.
 */
public final class RssiSmoother {
    private byte[] scanData;
    private int messageFormat;
    private int batteryLevel;
    private boolean connectable;
    private boolean meshEnabled;
    /**
     * This flag indicates additions have been made since the last time an average was
     * computed.
     */
    public boolean updated = true;
    public UBeacon beacon = null;
    private Double averageRssi = null;
    /**
     * Static and read once at class load, so later changes to the strategy's buffer size do not
     * affect smoothers.
     */
    private static int rssiBufferSize = UBeaconManager.getScanningStrategy().getRssiAveragingBufferSize();
    public ArrayList<Sample> samples = new ArrayList<>();

    public RssiSmoother(UBeacon beacon) {
        // An RSSI of 0.0 is treated as "no prior average" and seeded from the raw reading.
        if (beacon.getRssi() == 0.0) {
            averageRssi = Double.valueOf(beacon.getMeasuredRssi());
        } else {
            averageRssi = beacon.getAveragedRssi();
        }
        this.update(beacon);
    }

    public final void update(UBeacon beacon) {
        this.beacon = beacon;
        this.addSample(this.beacon.getMeasuredRssi());

        //grab the basic stuff from the beacon:
        if (scanData == null) {
            scanData = this.beacon.getScanData();
        }

        //check if the beacon has extended scan response info:
        if (this.beacon.isScanResponseExtended()) {
            batteryLevel = this.beacon.getBatteryLevel();
            meshEnabled = this.beacon.getMeshEnabled();
            connectable = this.beacon.getConnectable();
            messageFormat = this.beacon.getMessageFormat();
            scanData = this.beacon.getScanData();
        }
    }

    private void addSample(Integer rssi) {
        this.updated = true;

        Sample sample = new Sample();
        sample.rssi = rssi;
        sample.timestamp = SystemClock.elapsedRealtime();

        samples.add(sample);

        // Oldest samples are dropped first; for example with buffer size 20, the 21st sample
        // evicts the first.
        while (this.samples.size() > rssiBufferSize) {
            this.samples.remove(0);
        }
    }

    public final void computeAverage() {
        if (samples.size() > 0) {

            // First, clean out any samples that are more than 10 seconds old:
            ArrayList<Sample> pruned = new ArrayList<>();
            for (Sample sample : samples) {
                if (sample != null) {
                    // Samples count only if younger than 10000 ms of elapsed realtime, which keeps
                    // counting through device sleep.
                    if (SystemClock.elapsedRealtime() - sample.timestamp < 1000 * 10) {
                        pruned.add(sample);
                    }
                }
            }
            // Sorting by RSSI loses arrival order, so the filter below runs from weakest to
            // strongest value, not through time.
            Collections.sort(pruned);
            samples = pruned;

            // Exponential filter over the sorted samples, skipping roughly the lowest and
            // highest 10% such that outliers have a limited weight.
            int size = samples.size();
            double rssi = 0.0;
            if (size == 0) {
                //no samples left
                rssi = beacon.getMeasuredRssi();
            } else {
                int min = 0;
                int max = size - 1;
                if (size > 2) {
                    // For size 20: min = 3, max = 16, so the first three and last three sorted
                    // samples are skipped.
                    min = 1 + size / 10;
                    max = size - size / 10 - 2;
                }
                rssi = samples.get(min).rssi.intValue();
                for (int x = min + 1; x <= max; x += 1) {
                    double delta = samples.get(x).rssi.intValue() - rssi;
                    // Smoothing factor 0.02: a sample 10 dB above the running value moves it by
                    // 0.2 dB.
                    rssi += 0.02 * delta;
                }
            }
            this.averageRssi = Double.valueOf(rssi);

            //write the results back to the beacon:
            this.beacon.rssi = averageRssi;
            this.beacon.batteryLevel = batteryLevel;
            this.beacon.meshEnabled = meshEnabled;
            this.beacon.connectable = connectable;
            this.beacon.messageFormat = messageFormat;
            this.beacon.scanData = scanData;
        }
    }

    /**
     * Ordered by RSSI only, so samples with equal RSSI compare as equal whatever their timestamps.
     */
    final class Sample implements Comparable {
        Integer rssi;
        long timestamp;

        @Override public int compareTo(Object other) {
            Sample that = (Sample) other;
            return this.rssi.compareTo(that.rssi);
        }
    }
}
