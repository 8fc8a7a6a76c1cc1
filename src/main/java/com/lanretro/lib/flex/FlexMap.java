package com.lanretro.lib.flex;

import com.lanretro.lib.msg.Settings;

import java.util.Map;
import java.util.Objects;

/**
 * Reads typed values from a map of settings, taking text where a boolean or a number is expected.
 */
public final class FlexMap {
    private final Map<String, ?> map;

    private FlexMap(Map<String, ?> map) {
        this.map = Objects.requireNonNull(map, "map");
    }

    public static FlexMap over(Map<String, ?> map) {
        return new FlexMap(map);
    }

    public static FlexMap over(Settings settings) {
        return over(settings.toMap());
    }

    /**
     * @param key the key
     * @return the value as text, or null when there is none
     */
    public String getString(String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * @param key the key
     * @return the value as text
     * @throws IllegalArgumentException when there is none
     */
    public String getRequiredString(String key) {
        String value = getString(key);
        if (value == null) {
            throw new IllegalArgumentException("Missing required value: " + key);
        }
        return value;
    }

    /**
     * @param key the key
     * @param defaultValue the value when there is none
     * @return the value: a boolean, or the text true or false
     * @throws IllegalArgumentException when the value is something else
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = map.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value.toString().trim();
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(text);
        }
        throw badValue(key, Boolean.class, value);
    }

    /**
     * @param key the key
     * @param defaultValue the value when there is none
     * @return the value: a number, or the text of a whole number
     * @throws IllegalArgumentException when the value is something else
     */
    public int getInteger(String key, int defaultValue) {
        Object value = map.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            throw badValue(key, Integer.class, value);
        }
    }

    private static IllegalArgumentException badValue(String key, Class<?> expected, Object value) {
        return new IllegalArgumentException(String.format("Expected %s for %s but got %s: %s",
                FlexUtils.simpleClass(expected), key, FlexUtils.simpleType(value), value));
    }
}
