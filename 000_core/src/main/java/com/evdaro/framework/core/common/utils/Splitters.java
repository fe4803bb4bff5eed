/*
 * A shared Guava splitter on newline; it keeps empty pieces and any trailing \r.
 */
package com.evdaro.framework.core.common.utils;

import com.google.common.base.Splitter;

public class Splitters {

    public static final Splitter SPLITTER_LINUX_LINE = Splitter.on("\n");
}
