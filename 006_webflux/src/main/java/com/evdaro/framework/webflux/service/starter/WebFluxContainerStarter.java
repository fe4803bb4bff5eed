/*
 * Bundles an application container with a Spring application context and, on startup, hands
 * control to the container as a Spring Boot server type. Construction also resolves the default
 * ServiceManager extension through the microkernel ServiceLoader.
 */
package com.evdaro.framework.webflux.service.starter;

import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.core.domain.ApplicationContainer;
import com.evdaro.framework.core.domain.enums.ServerType;
import com.evdaro.framework.core.service.ServiceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class WebFluxContainerStarter {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebFluxContainerStarter.class);

    private static final String SPRING_BOOT = "org.springframework.boot.context.embedded.EmbeddedWebApplicationContext";

    private final ServiceManager serviceManager = ServiceLoader.load(ServiceManager.class).getDefault();
    private final ApplicationContainer container;
    private final ApplicationContext applicationContext;

    public WebFluxContainerStarter(ApplicationContainer container, ApplicationContext applicationContext) {
        this.container = container;
        this.applicationContext = applicationContext;
    }

    public void startup() {
        // The supplier passed here returns true on every call, so nothing in this class holds the
        // container back from starting.
        this.container.startup(ServerType.SPRING_BOOT, () -> true);
    }
}
