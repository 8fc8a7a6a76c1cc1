package com.lanretro.lib.msg;

import com.lanretro.lib.parser.JsonParser;
import com.lanretro.lib.util.Maps;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Events that travel still encoded, as the bytes of one JSON array, until the module that uses them decodes them.
 */
public class MessageBatch implements Message {
    private final byte[] body;

    public MessageBatch(byte[] body) {
        this.body = Objects.requireNonNull(body, "body");
    }

    /**
     * @return the events
     * @throws UncheckedIOException if the bytes are not a JSON array
     */
    public List<Map<String, Object>> decode() {
        try {
            Object events = JsonParser.parse(body);
            if (!(events instanceof List)) {
                throw new IOException("A batch is a JSON array, not " + events);
            }
            return Message.cast(events);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return the events, as a list under "events"
     */
    @Override
    public Map<String, Object> toMap() {
        return Maps.create("events", decode());
    }
}
