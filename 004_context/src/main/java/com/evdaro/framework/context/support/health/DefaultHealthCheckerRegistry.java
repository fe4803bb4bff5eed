/*
 * Holds health checkers by name and their latest results in two concurrent maps: healthCheck runs
 * every registered checker and stores what each returns, while isHealthy only reads stored results
 * and runs nothing. A check must therefore run before the registry can report healthy, unless no
 * checker is registered.
 */
package com.evdaro.framework.context.support.health;

import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.framework.core.domain.ApplicationContainer;
import com.evdaro.framework.core.service.health.HealthCheckResult;
import com.evdaro.framework.core.service.health.HealthChecker;
import com.evdaro.framework.core.service.health.HealthCheckerRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps each checker's last result; a checker that has not run yet counts as unhealthy.
 */
@AutoService(spi = HealthCheckerRegistry.class, name = "default")
class DefaultHealthCheckerRegistry implements HealthCheckerRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultHealthCheckerRegistry.class);
    private final Map<String, HealthChecker> checkers = new ConcurrentHashMap<>();
    private final Map<String, HealthCheckResult> results = new ConcurrentHashMap<>();

    @Override
    public void register(String name, HealthChecker checker) {
        // putIfAbsent keeps the first checker of a name, as the other registries do.
        if (checkers.putIfAbsent(name, checker) != null) {
            LOGGER.warn("HealthChecker [{}] already exists", name);
        } else {
            LOGGER.info("HealthChecker [{}] added", name);
        }
    }

    @Override
    public void healthCheck(ApplicationContainer container) {
        for (Map.Entry<String, HealthChecker> entry : checkers.entrySet()) {
            HealthCheckResult result;
            try {
                // A RuntimeException becomes an error result so the remaining checkers still run;
                // Errors are not caught and end the loop.
                result = entry.getValue().check(container);
            } catch (RuntimeException e) {
                LOGGER.warn("HealthChecker [{}] failed", entry.getKey(), e);
                result = HealthCheckResult.error(e);
            }
            // Replaces the checker's previous result.
            results.put(entry.getKey(), result);
        }
    }

    @Override
    public boolean isHealthy() {
        // Walks the checkers, not the results, so a checker registered after the last run has no
        // result and makes this false; with no checkers the answer is true.
        for (String name : checkers.keySet()) {
            HealthCheckResult result = results.get(name);
            if (result == null || !result.isHealthy()) {
                return false;
            }
        }
        return true;
    }
}
