package com.lanretro.lib.msg;

import com.lanretro.lib.util.Maps;

import java.util.LinkedHashMap;

/**
 * A message that is built value by value.
 */
public final class MutableMessage extends SimpleMessage {
    private MutableMessage() {
        super(new LinkedHashMap<>());
    }

    public static MutableMessage create() {
        return new MutableMessage();
    }

    /**
     * Sets a value; a null value is left out.
     *
     * @param key the key
     * @param value the value
     * @return this message
     */
    public MutableMessage put(String key, Object value) {
        Maps.put(toMap(), key, value);
        return this;
    }
}
