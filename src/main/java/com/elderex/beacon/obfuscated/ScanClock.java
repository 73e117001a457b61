/*
 * Holds one mutable timestamp for the whole process, starting at zero, in a single lazily created
 * instance. getInstance is synchronized, so concurrent first calls still create only one instance.
 */
package com.elderex.beacon.obfuscated;

public final class ScanClock {
    public long timestamp = 0;
    private static ScanClock instance = null;

    private ScanClock() {
    }

    public static synchronized ScanClock getInstance() {
        if (instance == null) {
            instance = new ScanClock();
        }
        return instance;
    }
}
