package com.lanretro.lib.parser;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Decodes JSON into maps, lists, texts, numbers and booleans.
 */
public final class JsonParser {
    static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    private JsonParser() {
    }

    /**
     * @param bytes UTF-8 JSON
     * @return the decoded value; null for JSON null
     * @throws IOException if the bytes are not JSON, or have text after the value
     */
    public static Object parse(byte[] bytes) throws IOException {
        return MAPPER.readValue(bytes, Object.class);
    }
}
