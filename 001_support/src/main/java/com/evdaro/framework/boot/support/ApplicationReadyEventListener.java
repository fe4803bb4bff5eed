/*
 * Exposes, as a health check, whether the Spring Boot application has received
 * ApplicationReadyEvent. The first construction registers a checker that reads a static flag, and
 * the event handler sets that flag.
 */
package com.evdaro.framework.boot.support;

import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.core.domain.ApplicationContainer;
import com.evdaro.framework.core.service.health.HealthCheckResult;
import com.evdaro.framework.core.service.health.HealthChecker;
import com.evdaro.framework.core.service.health.HealthCheckerRegistry;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;

public class ApplicationReadyEventListener implements ApplicationListener<ApplicationReadyEvent> {

    /**
     * Static, so every listener instance sets the one flag that the single checker reads; nothing
     * clears it back to false.
     */
    private static final AtomicBoolean ready = new AtomicBoolean(false);
    private static final AtomicBoolean inited = new AtomicBoolean(false);

    public ApplicationReadyEventListener() {
        // Only the first construction in this class loader registers the checker, so building
        // several listeners never registers the name twice.
        if (inited.compareAndSet(false, true)) {
            // 注册健康检查
            HealthCheckerRegistry registry = ServiceLoader.load(HealthCheckerRegistry.class).getDefault();
            registry.register("APPLICATION-READY", new HealthChecker() {
                @Override
                public HealthCheckResult check(ApplicationContainer container) {
                    // Read on each check, so the result follows the flag's current value, not its
                    // value at registration.
                    return HealthCheckResult.success(ready.get());
                }
            });
        }
    }

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        ready.set(true);
    }
}
