/*
 * Reads module settings from a map that is kept as given. A key whose value is missing or null
 * gives null or the default, and mustGet throws for it. Host builds one of these for each module,
 * with the module's directory put under HOME.
 */
package com.lanretro.lib.msg;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Settings over a map, such as one read from JSON.
 */
public class SimpleSettings implements Settings {
    /**
     * The key of the module's home directory.
     */
    public static final String HOME = "home";

    private final Map<String, Object> map;

    public SimpleSettings(Map<String, Object> map) {
        this.map = Objects.requireNonNull(map, "settings");
    }

    @Override
    public Object get(String key) {
        return map.get(key);
    }

    @Override
    public <T> T get(String key, T defaultValue) {
        Object value = map.get(key);
        // The cast is unchecked, so a value of the wrong type fails only where the caller uses it,
        // with a ClassCastException.
        return value == null ? defaultValue : Message.cast(value);
    }

    @Override
    public <T> T mustGet(String key) {
        Object value = map.get(key);
        if (value == null) {
            throw new IllegalArgumentException("Missing setting: " + key);
        }
        return Message.cast(value);
    }

    @Override
    public String getString(String key, String defaultValue) {
        Object value = map.get(key);
        return value == null ? defaultValue : value.toString();
    }

    @Override
    public Optional<Path> home() {
        // Empty when HOME is unset.
        return Optional.ofNullable(getString(HOME, null)).map(Paths::get);
    }

    @Override
    public Map<String, Object> toMap() {
        return map;
    }
}
