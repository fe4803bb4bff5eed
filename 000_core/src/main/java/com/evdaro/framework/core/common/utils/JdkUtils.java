/*
 * Returns the running JVM's java.version system property.
 */
package com.evdaro.framework.core.common.utils;

public class JdkUtils {

    public static String getJdkVersion() {
        return System.getProperty("java.version");
    }
}
