package com.evdaro.framework.core.service;

import com.evdaro.framework.core.domain.ApplicationContainer;

/**
 * Called around the container's startup; throwable is null when it succeeded.
 */
public interface ApplicationStartupHandler {

    void preHandle(ApplicationContainer container);

    /**
     * Runs even when a starter throws, and throwable carries that failure.
     */
    void afterCompletion(ApplicationContainer container, Throwable throwable);
}
