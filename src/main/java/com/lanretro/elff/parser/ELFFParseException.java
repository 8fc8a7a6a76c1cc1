/*
 * Unchecked exception with a message and optional cause; callers need not declare or catch it.
 */
package com.lanretro.elff.parser;

@SuppressWarnings("WeakerAccess")
public class ELFFParseException extends RuntimeException {

    public ELFFParseException(String message) {
        super(message);
    }

    public ELFFParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
