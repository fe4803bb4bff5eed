/*
 * Drives the whole life of the shared ApplicationContainer held by the default ServiceManager.
 * With no Spring environment, it must load the mock environment with the test's properties. It
 * must run a registered AppLifecycle on startup and on close, and report healthy only after the
 * health reporter has run. The events list records lifecycle callbacks in order, so its string
 * form checks both which ones ran and their sequence.
 */
package com.evdaro.framework.context.support;

import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.core.common.utils.SystemUtils;
import com.evdaro.framework.core.domain.ApplicationContainer;
import com.evdaro.framework.core.domain.enums.Environment;
import com.evdaro.framework.core.domain.enums.ServerType;
import com.evdaro.framework.core.service.ServiceManager;
import com.evdaro.framework.core.service.health.HealthCheckerRegistry;
import com.evdaro.framework.core.service.lifecycle.AppLifecycle;
import com.evdaro.framework.core.service.lifecycle.AppLifecycleRegistry;
import com.evdaro.framework.core.service.resource.EnvironmentResource;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServiceManagerTest {

    @Test
    void containerLoadsTheMockEnvironmentStartsAndCloses() throws Exception {
        ServiceManager serviceManager = ServiceLoader.load(ServiceManager.class).getDefault();
        ApplicationContainer container = serviceManager.getContainer();
        // A second lookup must yield the same container, so state set here is shared by every user
        // of the default ServiceManager.
        assertSame(container, ServiceLoader.load(ServiceManager.class).getDefault().getContainer());

        // no Spring environment: the mock loader, with the keys of app-env.properties
        EnvironmentResource environment = container.getEnvironmentResource();
        assertEquals("context-test", environment.getString("name"));
        assertEquals("8080", environment.getString("sprint.port"));
        assertEquals("common", environment.getString("profile"));
        // containerId is expected to equal the process id, which differs per run, so it is
        // compared with SystemUtils rather than with a literal.
        assertEquals(String.valueOf(SystemUtils.getPid()), environment.getString("containerId"));
        assertEquals(Environment.DEV, environment.getActiveEnvironment());
        assertEquals("context-test", container.getApplicationInfo().getName());
        assertEquals(8080, container.getApplicationInfo().getPort());

        List<String> events = new ArrayList<>();
        // Registering before startup is what lets start be delivered; test is the name the
        // lifecycle is kept under in the registry.
        ServiceLoader.load(AppLifecycleRegistry.class).getDefault().register("test", new AppLifecycle() {
            @Override
            public void start(ApplicationContainer c) {
                events.add("start");
            }

            @Override
            public void stop(ApplicationContainer c) {
                events.add("stop");
            }
        });
        HealthCheckerRegistry health = ServiceLoader.load(HealthCheckerRegistry.class).getDefault();
        container.startup(ServerType.MOCK_SERVER, () -> true);
        assertEquals(ServerType.MOCK_SERVER, container.getServerType());
        assertEquals("[start]", events.toString());
        // the health check reporter runs first after 5 s
        assertFalse(health.isHealthy());
        // Polls every 200 ms for up to 10 s, twice the first delay; if the deadline passes first,
        // the assertion after the loop fails.
        long end = System.currentTimeMillis() + 10_000;
        while (!health.isHealthy() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue(health.isHealthy());

        // Closing the container must call stop on the registered lifecycle, after its start.
        container.close();
        assertEquals("[start, stop]", events.toString());
    }
}
