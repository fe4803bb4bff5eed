package com.evdaro.framework.core.common.utils;

import org.springframework.core.env.Environment;

/**
 * Reads the Spring environment that the application hands in through {@link #setEnvironment}.
 */
public class SpringEnvironmentUtils {

    /**
     * Static and volatile: one environment per class loader, seen by every thread once set.
     */
    private static volatile Environment environment;

    /**
     * True once a Spring environment has been handed in.
     */
    public static boolean init() {
        return environment != null;
    }

    public static String getProperty(String key) {
        return environment == null ? null : environment.getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        return environment == null ? defaultValue : environment.getProperty(key, defaultValue);
    }

    /**
     * Protected, so only a subclass or this package can hand it in. Calling it on any instance
     * replaces it for all.
     */
    protected void setEnvironment(Environment environment) {
        SpringEnvironmentUtils.environment = environment;
    }
}
