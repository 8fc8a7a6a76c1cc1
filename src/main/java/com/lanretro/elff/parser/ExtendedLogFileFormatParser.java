package com.lanretro.elff.parser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

@SuppressWarnings({"unused", "WeakerAccess"})
public class ExtendedLogFileFormatParser {

    private Map<String, String> directives = new LinkedHashMap<>();
    private String[] fields;
    private int directiveLineCount = 0;
    private int entryCount = 0;
    private int entryBeforeFieldsCount = 0;
    private int tooManyFieldsCount = 0;
    private int notEnoughFieldsCount = 0;
    private int unusedFieldsCount = 0;
    private final EntryCallback entryCallback;

    public ExtendedLogFileFormatParser(EntryCallback entryCallback) {
        this.entryCallback = Objects.requireNonNull(entryCallback, "entryCallback");
    }

    public int getDirectiveLineCount() {
        return directiveLineCount;
    }

    public int getEntryCount() {
        return entryCount;
    }

    /**
     * @return the number of entries that were parsed before the 'Fields' directive was encountered and so were passed to the consumer without an entry map
     */
    @SuppressWarnings("WeakerAccess")
    public int getEntriesBeforeFieldsCount() {
        return entryBeforeFieldsCount;
    }

    /**
     * @return the number of entries that contained more data than described by the 'Fields' directive
     */
    public int getTooManyFieldsCount() {
        return tooManyFieldsCount;
    }

    /**
     * @return the number of entries that contained fewer data fields than described by the 'Fields' directive
     */
    public int getNotEnoughFieldsCount() {
        return notEnoughFieldsCount;
    }

    /**
     * @return the number of data fields that were marked unused (with a minus) in the entries
     */
    public int getUnusedFieldsCount() {
        return unusedFieldsCount;
    }

    private void handleDirective(String directive, String value) {
        // A new map, so that entries already handed on keep the directives that applied to them
        directives = new LinkedHashMap<>(directives);
        directives.put(directive, value);
        if (Entry.DIRECTIVE_FIELDS.equals(directive)) {
            // Each single whitespace character separates names, so two adjacent spaces give an
            // empty field name.
            fields = value.split("\\s");
        }
    }

    private void parseDirectiveLine(String line) {
        int valueStart = line.indexOf(": ",1);  //find the first ": " after the initial '#' character
        // A line starting with '#' but with no ": " is counted, but no directive is recorded.
        if (valueStart != -1 ) {
            String directive = line.substring(1, valueStart);
            String value = line.substring(valueStart + 2);
            handleDirective(directive, value);
        }
        directiveLineCount++;
    }

    private static final Pattern SPACE_ESCAPE_PATTERN = Pattern.compile("%20|\\+");

    private static String decodeUnquotedValue(String value) {
        // "+" and "%20" both become a space, so a+b%20c decodes to "a b c".
        return SPACE_ESCAPE_PATTERN.matcher(value).replaceAll(" ");
    }

    // The index always advances, even past the declared fields, so the caller can tell short lines
    // from long ones. A lone "-" takes up a position but adds no map entry.
    private int safeAddField(Map<String, String> entryMap, int fieldIndex, String value) {
        if ( fieldIndex < fields.length ) {
            if ( "-".equals(value) ) {
                unusedFieldsCount++;
            } else {
                entryMap.put(fields[fieldIndex], decodeUnquotedValue(value));
            }
        }
        return fieldIndex + 1;
    }

    private static final Pattern QUOTE_ESCAPE_PATTERN = Pattern.compile("%22");

    private static String decodeQuotedValue(String value) {
        // Only %22 is decoded inside quotes, so "+" and "%20" stay as written there.
        return QUOTE_ESCAPE_PATTERN.matcher(value).replaceAll("\"");
    }

    // Unlike unquoted values, a quoted "-" is stored as it is and is not counted as unused.
    private int safeAddQuotedField(Map<String, String> entryMap, int fieldIndex, String value) {
        if ( fieldIndex < fields.length) {
            entryMap.put(fields[fieldIndex], decodeQuotedValue(value));
        }
        return fieldIndex + 1;
    }

    private enum EntryState {
        START, UNQUOTED, QUOTED, QUOTED_QUOTE
    }

    private void parseEntryLine(String line) {
        // Before any Fields directive there are no names to map values to, so only the raw line is
        // passed on.
        if (fields == null) {
            entryCount++;
            entryBeforeFieldsCount++;
            entryCallback.handleEntry(new Entry(directives, line));
        } else {
            Map<String, String> entryMap = new LinkedHashMap<>();
            int fieldIndex = 0;
            EntryState state = EntryState.START;
            int index = 0;
            StringBuilder sb = new StringBuilder();
            while (index < line.length()) {
                char ch = line.charAt(index);
                switch (state) {
                    case START:
                        // Runs of whitespace between values are skipped, so they never produce
                        // empty fields.
                        if (Character.isWhitespace(ch)) {
                            ++index;
                        } else if (ch == '"') {
                            state = EntryState.QUOTED;
                            sb = new StringBuilder();
                            ++index;
                        } else {
                            state = EntryState.UNQUOTED;
                            sb = new StringBuilder();
                            sb.append(ch);
                            ++index;
                        }
                        break;
                    case UNQUOTED:
                        if (Character.isWhitespace(ch)) {
                            fieldIndex = safeAddField(entryMap, fieldIndex, sb.toString());
                            state = EntryState.START;
                            sb = new StringBuilder();
                            ++index;
                        } else {
                            sb.append(ch);
                            ++index;
                        }
                        break;
                    case QUOTED:
                        if (ch == '"') {
                            state = EntryState.QUOTED_QUOTE;
                            ++index;
                        } else {
                            sb.append(ch);
                            ++index;
                        }
                        break;
                    case QUOTED_QUOTE:
                        // A doubled quote inside a quoted value stands for one literal quote, so
                        // "a""b" yields a"b.
                        if (ch == '"') {
                            sb.append(ch);
                            state = EntryState.QUOTED;
                            ++index;
                        } else {
                            // The character after a closing quote is not consumed here, so START
                            // looks at it again. In "ab"cd the 'c' begins a new unquoted field
                            // straight away.
                            fieldIndex = safeAddQuotedField(entryMap, fieldIndex, sb.toString());
                            state = EntryState.START;
                            sb = new StringBuilder();
                        }
                        break;
                }
            }
            switch (state) {
                case START:
                    //do nothing
                    break;
                case UNQUOTED:
                    fieldIndex = safeAddField(entryMap, fieldIndex, sb.toString());
                    break;
                // A line ending inside an open quote still keeps what was collected as the field
                // value.
                case QUOTED:
                    //unterminated quote
                    fieldIndex = safeAddQuotedField(entryMap, fieldIndex, sb.toString());
                    break;
                // The closing quote was the last character; an empty "" at the end of a line still
                // adds an empty value.
                case QUOTED_QUOTE:
                    fieldIndex = safeAddQuotedField(entryMap, fieldIndex, sb.toString());
                    break;
            }
            // With three declared fields, four values count as too many and two as not enough. The
            // entry is passed on either way.
            if ( fieldIndex < fields.length) {
                notEnoughFieldsCount++;
            }
            else if ( fieldIndex > fields.length) {
                tooManyFieldsCount++;
            }
            entryCount++;
            entryCallback.handleEntry(new Entry(directives, line, entryMap));
        }
    }

    /**
     * Parse a line from the raw input stream. The line can be either a directive or an entry line and is handled accordingly.
     * The EntryCallback will be called for each entry line, and it will receive an entry map that has the keys as described
     * by the Field directive as of the current position in the input stream.
     * <p>
     * The handler will <b>not</b> receive the directive lines.
     * </p><p>
     * If the key occurs multiple times in a line then only one value will be reported. Use the raw line string
     * on the entry to get the full information.
     * </p><p>
     * The parser ignores unquoted values that only contain a minus as they are deemed to indicate an unused field.
     * </p><p>
     * It is not an error for the data entities in the entry to not match the fields directive, but the requisite counters are
     * incremented.
     * </p>
     *
     * @param line the line to be parsed. Must not be null
     */
    public void parse(String line) {
        Objects.requireNonNull(line, "line");
        // Any line starting with '#' is treated as a directive, including a bare "#".
        if (line.startsWith("#")) {
            parseDirectiveLine(line);
        } else {
            parseEntryLine(line);
        }
    }
}
