package com.lanretro.lib.retry;

import java.time.DateTimeException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Reads the HTTP Retry-After header.
 */
public final class RetryAfter {
    private RetryAfter() {
    }

    /**
     * @param value delta-seconds, or an HTTP date
     * @return milliseconds to pause; 0 or less when the value is bad or the date has passed
     */
    public static long parseAsPauseMillis(String value) {
        String text = value.trim();
        try {
            if (!text.isEmpty() && text.chars().allMatch(Character::isDigit)) {
                return Long.parseLong(text) * 1000;
            }
            return ZonedDateTime.parse(text, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
                    - System.currentTimeMillis();
        } catch (NumberFormatException | DateTimeException e) {
            return -1;
        }
    }
}
