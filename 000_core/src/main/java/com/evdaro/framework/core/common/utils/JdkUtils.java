package com.evdaro.framework.core.common.utils;

public class JdkUtils {

    public static String getJkdVersion() {
        return System.getProperty("java.version");
    }
}
