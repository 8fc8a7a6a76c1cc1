package com.lanretro.lib.util;

import com.lanretro.lib.parser.JsonParser;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Reads files.
 */
public final class Files {
    private Files() {
    }

    /**
     * @param path a JSON file
     * @return its decoded value
     * @throws IOException if the file can't be read or is not JSON
     */
    public static Object readJson(Path path) throws IOException {
        return JsonParser.parse(java.nio.file.Files.readAllBytes(path));
    }
}
