/*
 * Clears the event counters of every area known to the SDK's geofence manager and then its beacon
 * manager. Each manager is handled in its own try block, so a failure with the first, such as a
 * null manager, is logged and the second is still reset. Only a failure of the logging call itself
 * escapes, rethrown unchecked.
 */
package com.elderex.sdk.implementation;

import com.elderex.sdk.ElderexArea;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;

import java.util.ArrayList;

public final class ResetEventCountersRunnable implements Runnable {
    /**
     * Byte table read only by this class's decode.
     */
    private static final byte[] encodedData = {48, -73, -29, 93, 12, -2, -63, 71, -19, 19, -17, 17, -71, 69, -15, 7, -61,
            65, -13, 4, 15, -2, -16, -2, 19, -15, -1, -54, 22};
    private static int seed = 110;
    private ElderexSDK sdk;

    public ResetEventCountersRunnable(ElderexSDK elderexSdk) {
        this.sdk = elderexSdk;
    }

    @Override
    public final void run() {
        try {
            try {
                // A null manager, or a getAreas result that is not an ArrayList, throws here; it
                // is caught and logged so the beacon areas are still reset.
                for (ElderexArea area : (ArrayList<ElderexArea>) this.sdk.geofenceManager.getAreas()) {
                    if (area != null) {
                        // Holds the area's monitor while its counters reset, which excludes other
                        // code that synchronizes on the same area object.
                        synchronized (area) {
                            area.resetAllEventsCounters();
                        }
                    }
                }
            } catch (Exception e) {
                try {
                    Object[] args = new Object[3];
                    args[2] = e;
                    args[1] = "No geofence areas counters to reset";
                    args[0] = "elderex.ElderexSDK";
                    byte key = (byte) (encodedData[26] + 1);
                    byte keyCopy = key;
                    ((Integer) ReflectiveBootstrap.loadClass(decode(key, keyCopy, (byte) keyCopy))
                            .getMethod("b", String.class, String.class, Throwable.class).invoke(null, args)).intValue();
                } catch (Throwable reflectionError) {
                    throw reflectionError.getCause();
                }
            }
            try {
                // Same reset for beacon areas, with its own catch and log message.
                for (ElderexArea area : (ArrayList<ElderexArea>) this.sdk.beaconManager.getAreas()) {
                    if (area != null) {
                        synchronized (area) {
                            area.resetAllEventsCounters();
                        }
                    }
                }
            } catch (Exception e) {
                try {
                    Object[] args = new Object[3];
                    args[2] = e;
                    args[1] = "No beacon areas counters to reset";
                    args[0] = "elderex.ElderexSDK";
                    byte key = (byte) (encodedData[26] + 1);
                    byte keyCopy = key;
                    ((Integer) ReflectiveBootstrap.loadClass(decode(key, keyCopy, (byte) keyCopy))
                            .getMethod("b", String.class, String.class, Throwable.class).invoke(null, args)).intValue();
                } catch (Throwable reflectionError) {
                    throw reflectionError.getCause();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Decodes a class name from the encoded bytes
    private static String decode(short lengthKey, int valueKey, byte offsetKey) {
        int value = 99 - valueKey * 2;
        int offset = offsetKey * 4 + 4;
        int length = lengthKey * 3 + 26;
        byte[] data = encodedData;
        byte[] result = new byte[length];
        int last = length - 1;
        int index;
        int position;
        if (data == null) {
            index = 0;
            position = offset;
            position++;
            value = offset + last;
        } else {
            index = 0;
            position = offset;
        }
        while (true) {
            result[index] = (byte) value;
            if (index == last) {
                return new String(result, 0);
            }
            index++;
            byte delta = data[position];
            position++;
            value += delta;
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
