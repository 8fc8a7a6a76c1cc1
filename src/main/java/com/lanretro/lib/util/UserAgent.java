package com.lanretro.lib.util;

/**
 * The User-Agent that the modules send.
 */
public final class UserAgent {
    private static final String USER_AGENT = "ICDx-Integration Java/" + System.getProperty("java.version");

    private UserAgent() {
    }

    public static String get() {
        return USER_AGENT;
    }
}
