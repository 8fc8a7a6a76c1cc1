package com.lanretro.lib.util;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;

/**
 * Reads times.
 */
public final class TimeUtils {
    private TimeUtils() {
    }

    /**
     * @param value epoch milliseconds, or an ISO-8601 date and time with its offset, such as 2020-01-02T03:04:05.678Z
     * @return epoch milliseconds
     * @throws DateTimeException if the value is neither
     */
    public static long decodeTime(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            return DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse((String) value, Instant::from).toEpochMilli();
        }
        throw new DateTimeException("Not a time: " + value);
    }
}
