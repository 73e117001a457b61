package com.elderex.sdk.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateFormatter {
    /**
     * @return The date as a UTC string, for example "2024-05-01T10:00:00Z".
     */
    public static String formatDate(Date date) {
        // Locale.US keeps digits and separators ASCII whatever the device locale. A new formatter
        // per call avoids sharing a non-thread-safe SimpleDateFormat.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
