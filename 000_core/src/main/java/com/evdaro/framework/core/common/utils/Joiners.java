/*
 * Shared Guava joiners; neither skips nulls, so a null part throws.
 */
package com.evdaro.framework.core.common.utils;

import com.google.common.base.Joiner;

public class Joiners {

    public static final Joiner JOINER_COMMA = Joiner.on(",");

    public static final Joiner JOINER_LINUX_LINE = Joiner.on("\n");
}
