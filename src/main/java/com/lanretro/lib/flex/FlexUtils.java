package com.lanretro.lib.flex;

/**
 * Names of types for messages about values.
 */
public final class FlexUtils {
    private FlexUtils() {
    }

    /**
     * @param type a class
     * @return its simple name
     */
    public static String simpleClass(Class<?> type) {
        return type.getSimpleName();
    }

    /**
     * @param value a value
     * @return the simple name of its class, or "null"
     */
    public static String simpleType(Object value) {
        return value == null ? "null" : simpleClass(value.getClass());
    }
}
