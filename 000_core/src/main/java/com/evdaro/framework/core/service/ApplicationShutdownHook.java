/*
 * Run by the container on close; a RuntimeException is logged, not rethrown.
 */
package com.evdaro.framework.core.service;

import com.evdaro.framework.core.domain.ApplicationContainer;

public interface ApplicationShutdownHook {

    void shutdown(ApplicationContainer container);
}
