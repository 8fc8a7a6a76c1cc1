package com.lanretro.lib.util;

/**
 * Texts about exceptions for the log.
 */
public final class Exceptions {
    private Exceptions() {
    }

    /**
     * @return the exception's class and message, and those of each of its causes
     */
    public static String details(Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (sb.length() > 0) {
                sb.append("; caused by ");
            }
            sb.append(t.getClass().getName());
            if (t.getMessage() != null) {
                sb.append(": ").append(t.getMessage());
            }
        }
        return sb.toString();
    }

    /**
     * @return the exception's message, or the name of its class when it has none
     */
    public static String friendlyMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return Strings.isEmpty(message) ? throwable.getClass().getSimpleName() : message;
    }
}
