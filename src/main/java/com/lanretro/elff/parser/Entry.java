/*
 * Holds one raw line together with a directive map and a map of parsed entry values. All three are
 * required to be non-null when constructed, and the getters hand back the stored references.
 */
package com.lanretro.elff.parser;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings("unused")
public class Entry {

    @SuppressWarnings("WeakerAccess")
    public static final String DIRECTIVE_FIELDS = "Fields";

    private final Map<String, String> directives;
    private final String rawLine;
    private final Map<String, String> entryMap;

    public Entry(Map<String, String> directives, String rawLine, Map<String, String> entryMap) {
        // Each null check fails fast with a NullPointerException whose message names the missing
        // argument.
        this.directives = Objects.requireNonNull(directives, "directives");
        this.rawLine = Objects.requireNonNull(rawLine, "rawLine");
        this.entryMap = Objects.requireNonNull(entryMap, "entryMap");
    }

    public Entry(Map<String, String> directives, String rawLine) {
        // Lines without parsed values get an immutable empty map, so getEntryMap never returns
        // null.
        this(directives, rawLine, Collections.emptyMap());
    }

    public Map<String, String> getDirectives() {
        return directives;
    }

    public String getRawLine() {
        return rawLine;
    }

    public Map<String, String> getEntryMap() {
        return entryMap;
    }

    @Override
    public String toString() {
        return "Entry{" +
                "directives=" + directives +
                ", rawLine='" + rawLine + '\'' +
                ", entryMap=" + entryMap +
                '}';
    }
}
