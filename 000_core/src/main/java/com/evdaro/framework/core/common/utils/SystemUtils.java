package com.evdaro.framework.core.common.utils;

import java.lang.management.ManagementFactory;

public class SystemUtils {

    /**
     * This process's id, read from the runtime name "pid@host".
     */
    public static long getPid() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        // The name looks like "12345@host". Without '@' this throws
        // StringIndexOutOfBoundsException.
        return Long.parseLong(name.substring(0, name.indexOf('@')));
    }
}
