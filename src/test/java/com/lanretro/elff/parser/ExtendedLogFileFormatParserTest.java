/*
 * Feeds lines to the extended log file format parser and checks the entries it hands to the
 * consumer and its counters for directives, unused values, entries before any Fields directive,
 * and entries with too many or too few values.
 */
package com.lanretro.elff.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

public class ExtendedLogFileFormatParserTest {
    private final List<Entry> entries = new ArrayList<>();
    private final ExtendedLogFileFormatParser parser = new ExtendedLogFileFormatParser(entries::add);

    @Test
    public void readsDirectivesQuotedEscapedAndUnusedValues() {
        parser.parse("#Version: 1.0");
        parser.parse("#Remark without a value");
        parser.parse("#Fields: date quoted plain unused");
        // Two spaces still separate just four values. Doubled quotes and %22 both give a quote,
        // and %20 and + both give a space. The "-" counts as unused and is left out of the map.
        parser.parse("2020-01-01  \"say \"\"hi\"\" %22there%22\" a%20b+c -");
        // The remark is counted as a directive line but is absent from the directives map, since
        // it has no colon value.
        assertEquals(3, parser.getDirectiveLineCount());
        assertEquals(Map.of("Version", "1.0", "Fields", "date quoted plain unused"), entries.get(0).getDirectives());
        assertEquals(Map.of("date", "2020-01-01", "quoted", "say \"hi\" \"there\"", "plain", "a b c"),
                entries.get(0).getEntryMap());
        assertEquals(1, parser.getUnusedFieldsCount());
    }

    @Test
    public void countsEntriesThatDoNotFitTheFields() {
        parser.parse("before fields");
        parser.parse("#Fields: a b");
        // The third value has no field, so only a and b are kept.
        parser.parse("1 2 3");
        // The unclosed quote still yields a = 1, and the line counts as having too few values.
        parser.parse("\"1");
        // The line read before the Fields directive is counted too, with an empty map and its raw
        // text kept.
        assertEquals(3, parser.getEntryCount());
        assertEquals(1, parser.getEntriesBeforeFieldsCount());
        assertEquals(1, parser.getTooManyFieldsCount());
        assertEquals(1, parser.getNotEnoughFieldsCount());
        assertEquals("before fields", entries.get(0).getRawLine());
        assertTrue(entries.get(0).getEntryMap().isEmpty());
        assertEquals(Map.of("a", "1", "b", "2"), entries.get(1).getEntryMap());
        assertEquals(Map.of("a", "1"), entries.get(2).getEntryMap());
    }

    @Test
    public void parsesAStreamLineByLine() throws Exception {
        InputStreamParser.parse(new ByteArrayInputStream("#Fields: a\nx\ny\n".getBytes(StandardCharsets.UTF_8)), parser);
        assertEquals(List.of("x", "y"), entries.stream().map(e -> e.getEntryMap().get("a")).collect(Collectors.toList()));
    }
}
