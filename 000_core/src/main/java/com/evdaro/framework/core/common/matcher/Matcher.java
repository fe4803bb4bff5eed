/*
 * Checks paths against patterns and tells patterns from plain strings.
 */
package com.evdaro.framework.core.common.matcher;

public interface Matcher {

    boolean isPattern(String pattern);

    boolean match(String pattern, String path);
}
