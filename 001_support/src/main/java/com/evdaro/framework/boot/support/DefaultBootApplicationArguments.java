package com.evdaro.framework.boot.support;

import org.springframework.boot.DefaultApplicationArguments;

/**
 * The command line read by Spring Boot's own parser: {@code --name=value} options and plain
 * arguments.
 */
public class DefaultBootApplicationArguments extends DefaultApplicationArguments implements BootApplicationArguments {

    /**
     * Parsed once here. A repeated --name=value option keeps every one of its values.
     */
    public DefaultBootApplicationArguments(String[] args) {
        super(args);
    }
}
