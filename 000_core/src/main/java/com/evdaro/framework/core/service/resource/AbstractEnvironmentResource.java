/*
 * Serves environment values from one in-memory map filled from a classpath properties file when
 * the instance is built; every typed getter reads that map and converts on each call, and
 * subclasses supply the active environment and application info.
 */
package com.evdaro.framework.core.service.resource;

import com.evdaro.framework.core.common.io.ResourceReader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.io.ClassPathResource;

/**
 * Keeps the values in a map that starts with the application's {@code app-env.properties} and
 * takes null values.
 */
public abstract class AbstractEnvironmentResource implements EnvironmentResource {

    private final Map<String, String> target = new HashMap<>(
            new ResourceReader(new ClassPathResource("app-env.properties"), true).getParameters());

    @Override
    public String getString(String key) {
        return target.get(key);
    }

    @Override
    public String getString(String key, String defaultValue) {
        String value = target.get(key);
        // Only a missing key or a null value gives the default; an empty string is returned as is.
        return value == null ? defaultValue : value;
    }

    @Override
    public Integer getInteger(String key) {
        String value = target.get(key);
        // Trims before parsing, so " 42 " gives 42; a non-numeric value throws
        // NumberFormatException.
        return value == null ? null : Integer.valueOf(value.trim());
    }

    @Override
    public Long getLong(String key) {
        String value = target.get(key);
        return value == null ? null : Long.valueOf(value.trim());
    }

    @Override
    public <E extends Enum<E>> E getEnum(String key, Class<E> type) {
        String value = target.get(key);
        for (E constant : type.getEnumConstants()) {
            // Matches names ignoring case, so prod finds PROD; a missing key matches nothing
            // because equalsIgnoreCase(null) is false.
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return null;
    }

    @Override
    public Object getTarget() {
        return target;
    }

    @Override
    public Map<String, String> getParameters() {
        // A read-only view that still shows later writes made through getTarget.
        return Collections.unmodifiableMap(target);
    }
}
