package com.evdaro.framework.core.common.utils;

import java.util.Collections;
import java.util.List;

/**
 * Null-safe defaults.
 */
public class Safes {

    /**
     * The value, or the fallback when it is null or empty.
     */
    public static String ifEmptyThen(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    /**
     * "true" or "false" in any case; anything else gives the fallback.
     */
    public static boolean toBoolean(String value, boolean fallback) {
        // "TRUE" gives true and "yes" gives the fallback. Null matches neither word.
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        return "false".equalsIgnoreCase(value) ? false : fallback;
    }

    public static String of(String value) {
        // Null becomes "". Any other value, even blank, is returned as is.
        return value == null ? "" : value;
    }

    public static <T> List<T> of(List<T> values) {
        // The list returned for null is immutable.
        return values == null ? Collections.<T>emptyList() : values;
    }
}
