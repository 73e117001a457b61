/*
 * Drives the periodic stale-beacon sweep on the wipe-out thread: it calls wipeBeaconsOut, sleeps
 * 1157 ms, and repeats until wipeOutStopped is set. At least one sweep always runs, and a stop
 * takes effect only after the current sleep. An exception in one sweep is reported and the loop
 * continues.
 */
package com.elderex.sdk.obfuscated;

final class WipeOutRunnable implements Runnable {
    /**
     * Byte table for this class's decodeString; the call site keys it with entry 2 plus one.
     */
    private static final byte[] encodedStrings = new byte[]{116, -122, -1, 86, 12, -2, -63, 71, -19, 19, -17, 17, -71, 69,
            -15, 7, -61, 65, -13, 4, 15, -2, -16, -2, 19, -15, -1, -54, 22};
    private static int stringKey = 45;
    private BeaconManager manager;

    WipeOutRunnable(BeaconManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        try {
            do {
                try {
                    // Only Exceptions are caught here; an Error leaves through the outer catch and
                    // ends the thread.
                    this.manager.wipeBeaconsOut();
                } catch (Exception e) {
                    try {
                        Object[] logArgs = new Object[3];
                        logArgs[2] = e;
                        logArgs[1] = "wipeOutThread: caught exception in wipeBeaconsOut()";
                        logArgs[0] = "ElderexBeaconManager";
                        byte keyA = (byte) (encodedStrings[2] + 1);
                        byte keyByte = (byte) keyA;
                        ((Integer) ReflectiveBootstrap.loadClass(decodeString(keyA, keyByte, (byte) keyByte))
                                .getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
                    } catch (Throwable t) {
                        throw t.getCause();
                    }
                }
                try {
                    // Interrupts are ignored, so only the flag ends the loop.
                    Thread.sleep(1157L);
                } catch (InterruptedException e) {
                }
            } while (!this.manager.wipeOutStopped);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Like the other decodeString methods: the first byte is 99 minus three times valueKey, and
     * each next byte adds the next table entry, starting at four times indexKey plus four; the
     * length is 26 minus three times sizeKey.
     */
    private static String decodeString(short valueKey, byte indexKey, int sizeKey) {
        int start = indexKey * 4 + 4;
        int size = 26 - sizeKey * 3;
        int value = 99 - valueKey * 3;
        int pos = -1;
        byte[] data = encodedStrings;
        byte[] out = new byte[size];
        int last = size - 1;
        int index = start;
        if (data == null) {
            index++;
            value += start;
        }

        while (true) {
            pos++;
            out[pos] = (byte) value;
            if (pos == last) {
                return new String(out, 0);
            }

            byte step = data[index];
            index++;
            value += step;
        }
    }

    /**
     * Lets the cause of a failed reflective call leave run without a throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }
}
