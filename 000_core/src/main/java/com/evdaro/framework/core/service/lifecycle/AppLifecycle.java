/*
 * Start and stop steps that may throw any Throwable, registered by name.
 */
package com.evdaro.framework.core.service.lifecycle;

import com.evdaro.framework.core.domain.ApplicationContainer;

public interface AppLifecycle {

    void start(ApplicationContainer container) throws Throwable;

    void stop(ApplicationContainer container) throws Throwable;
}
