package com.elderex.sdk.obfuscated;

import android.content.Context;
import android.provider.Settings;

/**
 * The device id offered to the SDK before it falls back to a random UUID: the Android id, which
 * may be null.
 */
public final class DeviceIdentifier {
    private static boolean initialized = false;
    private static String id;

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Call before getId; until then getId returns null and isInitialized returns false.
     */
    public static void initialize(Context context) {
        id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        initialized = true;
    }

    public static String getId() {
        return id;
    }
}
