package com.lanretro.lib.msg;

import java.util.Collections;
import java.util.Map;

/**
 * What the modules of an app pass to each other: data, and what is known about it.
 */
public interface Message {
    /**
     * @return the message's data
     */
    Map<String, Object> toMap();

    /**
     * @return what is known about the data besides the data itself, such as the headers it came with
     */
    default Map<String, Object> meta() {
        return Collections.emptyMap();
    }

    /**
     * Casts a decoded value to the type that the caller expects.
     *
     * @param value the value
     * @param <T> the expected type
     * @return the value
     */
    @SuppressWarnings("unchecked")
    static <T> T cast(Object value) {
        return (T) value;
    }
}
