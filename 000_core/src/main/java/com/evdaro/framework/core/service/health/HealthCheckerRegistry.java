package com.evdaro.framework.core.service.health;

import com.evdaro.common.microkernel.extension.SPI;
import com.evdaro.framework.core.domain.ApplicationContainer;

@SPI("default")
public interface HealthCheckerRegistry {

    /**
     * ApplicationContainer.startup registers the server's check here under the name "SERVER".
     */
    void register(String name, HealthChecker checker);

    /**
     * Runs every checker and keeps its result.
     */
    void healthCheck(ApplicationContainer container);

    /**
     * False while a checker has not reported yet or its last result is unhealthy.
     */
    boolean isHealthy();
}
