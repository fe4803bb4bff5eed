// Small working replacement for the maker's converter library.
package com.evdaro.common.converter.util;

import java.util.LinkedHashMap;

/**
 * A JSON object read by {@link Jsons#toJsonObject(String)}.
 */
public class JsonObject extends LinkedHashMap<String, Object> {

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : String.valueOf(value);
    }
}
