package com.lanretro.lib.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for maps.
 */
public final class Maps {
    private Maps() {
    }

    /**
     * @return a new mutable map that holds the one entry
     */
    public static <K, V> Map<K, V> create(K key, V value) {
        Map<K, V> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * Puts the entry unless the value is null.
     */
    public static <K, V> void put(Map<K, V> map, K key, V value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
