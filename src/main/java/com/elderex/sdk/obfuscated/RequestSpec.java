package com.elderex.sdk.obfuscated;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/**
 * A GET request for {@link VolleyRequester}: the URL, the listener of the reply, extra headers and
 * the namespace, which is added to the URL as a query parameter.
 */
public final class RequestSpec {
    private final String url;
    public final ResponseListener listener;
    public Map<String, String> headers;
    public String namespace;

    public RequestSpec(String url, ResponseListener listener) {
        this.url = url;
        this.listener = listener;
    }

    /**
     * @return The URL with the namespace parameter, when a namespace is set.
     */
    public String buildUrl() {
        VolleyRequester.UrlBuilder builder = new VolleyRequester.UrlBuilder(this.url);
        // Null and "" both mean no namespace parameter.
        if (this.namespace != null && !this.namespace.equals("")) {
            builder.addQueryParam("namespace", this.namespace);
        }
        return builder.toString();
    }

    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * @return The text with its first character upper-cased; "" for null or "".
     */
    public static String capitalize(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * CRC of the rotating advertisement for one day: CRC-16/CCITT (polynomial 0x1021, initial
     * value 0xFFFF) over the UTF-8 bytes of "yyyyMMdd" + major + sharedSecret + serialNumber.
     *
     * @return A value from 0 to 0xFFFF.
     */
    public static int computeCrc16(int year, int month, int day, int major, String sharedSecret, String serialNumber) {
        // Locale.US keeps the digits ASCII. Example: year 1, month 2, day 3, major 7 give
        // "000102037" before the secret and serial. A negative major keeps its minus sign.
        String input = String.format(Locale.US, "%04d%02d%02d%d", year, month, day, major) + sharedSecret + serialNumber;
        int crc = 0xFFFF;
        for (byte b : input.getBytes(StandardCharsets.UTF_8)) {
            // The mask stops negative bytes from sign-extending into the high bits.
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                // Bits above 16 pile up here but never reach bit 15 or below; the mask at the
                // return drops them.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
