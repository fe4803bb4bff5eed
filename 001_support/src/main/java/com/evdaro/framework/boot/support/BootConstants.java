/*
 * Registration names and URL patterns for the two filters that CommonWebApplicationInitializer
 * adds; both patterns match every request path.
 */
package com.evdaro.framework.boot.support;

public class BootConstants {
    public static final String CHARACTER_ENCODING_FILTER_NAME = "CharacterEncodingFilter";
    public static final String CHARACTER_ENCODING_FILTER_URL_PATTERNS = "/*";

    public static final String SERVICE_WATCHER_FILTER_NAME = "ServiceWatcher";
    public static final String SERVICE_WATCHER_FILTER_URL_PATTERNS = "/*";
}
