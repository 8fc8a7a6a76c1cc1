package com.lanretro.lib.parser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes JSON from a stream, as {@link JsonParser} does from bytes.
 */
public final class JsonStreamParser {
    private JsonStreamParser() {
    }

    /**
     * @param stream UTF-8 JSON; it is closed once read
     * @return the decoded value; null for JSON null
     * @throws IOException if the stream can't be read or is not JSON
     */
    public static Object to(InputStream stream) throws IOException {
        return JsonParser.MAPPER.readValue(stream, Object.class);
    }
}
