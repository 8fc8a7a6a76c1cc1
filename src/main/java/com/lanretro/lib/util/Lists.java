package com.lanretro.lib.util;

import java.util.Collection;

/**
 * Helpers for lists.
 */
public final class Lists {
    private Lists() {
    }

    /**
     * @return true if the list is null or empty
     */
    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }
}
