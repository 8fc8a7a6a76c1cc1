/*
 * Holds a message's data and meta maps as given, without copying them. A change made through
 * toMap, by the caller or by a receiver, shows in the message, and MutableMessage relies on this
 * to fill its map.
 */
package com.lanretro.lib.msg;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * A message over a map of data.
 */
public class SimpleMessage implements Message {
    private final Map<String, Object> data;
    private final Map<String, Object> meta;

    public SimpleMessage(Map<String, Object> data) {
        this(data, Collections.emptyMap());
    }

    public SimpleMessage(Map<String, Object> data, Map<String, Object> meta) {
        this.data = Objects.requireNonNull(data, "data");
        this.meta = Objects.requireNonNull(meta, "meta");
    }

    @Override
    public Map<String, Object> toMap() {
        return data;
    }

    @Override
    public Map<String, Object> meta() {
        return meta;
    }
}
