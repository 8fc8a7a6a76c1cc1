package com.lanretro.lib.flex;

import java.io.IOException;

/**
 * A value read from outside is not of the kind that was expected.
 */
public class BadValueException extends IOException {
    public BadValueException(String message) {
        super(message);
    }
}
