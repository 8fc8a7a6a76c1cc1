package com.lanretro.lib.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Encodes values as JSON.
 */
public final class Json {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Json() {
    }

    /**
     * @param value the value
     * @return indented JSON, for people to read
     */
    public static String format(Object value) {
        return write(MAPPER.writerWithDefaultPrettyPrinter(), value);
    }

    /**
     * @param value the value
     * @return compact JSON
     */
    public static String toString(Object value) {
        return write(MAPPER.writer(), value);
    }

    public static String mapToString(Map<String, ?> map) {
        return toString(map);
    }

    /**
     * @param value the value
     * @return compact JSON, UTF-8 encoded
     */
    public static byte[] toBytes(Object value) {
        return toString(value).getBytes(StandardCharsets.UTF_8);
    }

    private static String write(ObjectWriter writer, Object value) {
        try {
            return writer.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
