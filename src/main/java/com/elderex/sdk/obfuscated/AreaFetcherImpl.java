package com.elderex.sdk.obfuscated;

public final class AreaFetcherImpl implements FetchManager.AreaFetcher {
    private static final byte[] encodedBytes = {6, -110, -90, 11, 12, -2, -63, 71, -19, 19, -17, 17, -71, 69, -15, 7,
            -61, 65, -13, 4, 15, -2, -16, -2, 19, -15, -1, -54, 22};
    private static int decodeSeed = 0;
    private AreaLoader areaLoader;
    private AreaManager manager;
    private String tag;

    public AreaFetcherImpl(AreaManager manager, AreaLoader areaLoader, String tag) {
        this.manager = manager;
        this.areaLoader = areaLoader;
        this.tag = tag;
    }

    @Override
    public final String getTag() {
        return this.tag;
    }

    @Override
    public final boolean advise(boolean shouldFetch) {
        return this.manager.shouldFetchAreas(shouldFetch);
    }

    @Override
    public final void fetchAreas() {
        // A sendRequest failure is logged and swallowed. Only a failure of the logging itself
        // propagates.
        try {
            try {
                this.areaLoader.sendRequest();
            } catch (Exception e) {
                // logs the failure through a logger class resolved at runtime
                try {
                    Object[] logArgs = new Object[3];
                    logArgs[2] = e;
                    logArgs[1] = "Problem while fetching areas";
                    logArgs[0] = "elderex.Fetcher";
                    // decodeSeed is only ever 0, so the decode bounds never change.
                    byte seed = (byte) decodeSeed;
                    ((Integer) ReflectiveBootstrap.loadClass(decode(seed, seed, seed))
                            .getMethod("d", String.class, String.class, Throwable.class)
                            .invoke(null, logArgs)).intValue();
                } catch (Throwable t) {
                    // Unwraps the exception that the reflected call threw.
                    throw t.getCause();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Each output byte is the previous one plus the next table entry, truncated to a byte. new
     * String(bytes, 0) maps each byte b to the char b & 0xff.
     */
    private static String decode(byte first, short second, int third) {
        // A larger seed shortens the result. With seed 0 it is 26 bytes, reading table entries 4
        // to 28, the last one.
        int length = 26 - second * 2;
        int offset = 3 - third * 3;
        int value = first * 2 + 99;
        byte[] source = encodedBytes;
        byte[] result = new byte[length];
        int last = length - 1;
        int index;
        if (source == null) {
            index = 0;
            value = offset + value;
        } else {
            index = 0;
        }
        while (true) {
            offset++;
            result[index] = (byte) value;
            if (index == last) {
                return new String(result, 0);
            }
            index++;
            value += source[offset];
        }
    }

    /**
     * The cast is erased, so any Throwable escapes undeclared. The return type lets callers write
     * throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
