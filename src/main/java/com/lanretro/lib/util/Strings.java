package com.lanretro.lib.util;

/**
 * Helpers for texts.
 */
public final class Strings {
    private Strings() {
    }

    /**
     * @return true if the text is null or empty
     */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * @return the text in double quotes, or null unquoted
     */
    public static String doubleQuote(String text) {
        return text == null ? "null" : '"' + text + '"';
    }
}
