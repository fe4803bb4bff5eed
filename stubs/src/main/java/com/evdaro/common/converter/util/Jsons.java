// Small working replacement for the maker's converter library; Jackson does the work.
package com.evdaro.common.converter.util;

import com.evdaro.common.converter.conversion.nested.json.JacksonMapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Jsons {

    private static final Logger LOGGER = LoggerFactory.getLogger(Jsons.class);

    private static final ObjectMapper MAPPER = JacksonMapper.configure(new ObjectMapper());

    /**
     * The JSON text of the value, or null when it cannot be written.
     */
    public static String toJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            LOGGER.warn("cannot write json of {}", value, e);
            return null;
        }
    }

    /**
     * Throws IllegalArgumentException when the text is no JSON of that type.
     */
    public static <T> T toJavaObject(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("cannot read json as " + type.getName(), e);
        }
    }

    public static JsonObject toJsonObject(String json) {
        return toJavaObject(json, JsonObject.class);
    }
}
