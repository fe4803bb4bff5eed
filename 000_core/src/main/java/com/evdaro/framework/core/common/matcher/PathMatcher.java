package com.evdaro.framework.core.common.matcher;

import org.springframework.util.AntPathMatcher;

/**
 * Ant-style URL patterns, such as {@code /_/**}.
 */
public class PathMatcher implements Matcher {

    private final AntPathMatcher matcher = new AntPathMatcher();

    @Override
    public boolean isPattern(String pattern) {
        return matcher.isPattern(pattern);
    }

    @Override
    public boolean match(String pattern, String path) {
        // The pattern comes first and the path second. Swapped arguments simply fail to match.
        return matcher.match(pattern, path);
    }
}
