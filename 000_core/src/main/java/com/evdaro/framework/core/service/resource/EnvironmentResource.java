package com.evdaro.framework.core.service.resource;

import com.evdaro.framework.core.domain.ApplicationInfo;
import com.evdaro.framework.core.domain.enums.Environment;

import java.util.Map;

/**
 * The application's environment values by key.
 */
public interface EnvironmentResource {

    /**
     * Null when the key has no value.
     */
    String getString(String key);

    /**
     * The default is used only for a null value, not for an empty one.
     */
    String getString(String key, String defaultValue);

    /**
     * Null when the key has no value.
     */
    Integer getInteger(String key);

    /**
     * Null when the key has no value, like getInteger.
     */
    Long getLong(String key);

    /**
     * Null when the key has no value or names no constant of the type.
     */
    <E extends Enum<E>> E getEnum(String key, Class<E> type);

    /**
     * The backing map itself.
     */
    Object getTarget();

    /**
     * A read-only view of the same values as getTarget.
     */
    Map<String, String> getParameters();

    Environment getActiveEnvironment();

    ApplicationInfo getApplicationInfo();
}
