package com.lanretro.elff.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

@SuppressWarnings("unused")
public final class InputStreamParser {

    private InputStreamParser() {
        //no construct
    }

    /**
     * Read an ELFF input stream line by line; handing each line to the parser as it is read
     *
     * @param inputStream the input stream to read
     * @param parser      the parser that will parse the line, distributing entries to its handling callback
     * @throws IOException for errors reading the input stream
     */
    public static void parse(InputStream inputStream, ExtendedLogFileFormatParser parser) throws IOException {
        String input;
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));) {
            for (input = reader.readLine(); input != null; input = reader.readLine()) {
                parser.parse(input);
            }
        }
    }
}
