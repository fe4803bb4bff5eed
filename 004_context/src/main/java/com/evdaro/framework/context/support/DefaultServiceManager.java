/*
 * Builds the single ApplicationContainer for this service manager, either through @PostConstruct
 * or lazily. registerContainer loads the environment resource, initializes profiles for the active
 * environment and registers three reporters. It then attaches lifecycle and reporter start/stop
 * pairs plus a timing startup handler, and only then publishes the container to a volatile field.
 * getContainer triggers registration if no container exists yet, and later calls return the same
 * object. The three registries are looked up once per instance and shared by the container's
 * callbacks.
 */
package com.evdaro.framework.context.support;

import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.context.support.profile.ProfileManagerFactory;
import com.evdaro.framework.core.domain.ApplicationContainer;
import com.evdaro.framework.core.service.ApplicationShutdownHook;
import com.evdaro.framework.core.service.ApplicationStarter;
import com.evdaro.framework.core.service.ApplicationStartupHandler;
import com.evdaro.framework.core.service.ServiceManager;
import com.evdaro.framework.core.service.health.HealthCheckerRegistry;
import com.evdaro.framework.core.service.lifecycle.AppLifecycleRegistry;
import com.evdaro.framework.core.service.reporter.ReportPolicy;
import com.evdaro.framework.core.service.reporter.ReportResult;
import com.evdaro.framework.core.service.reporter.Reporter;
import com.evdaro.framework.core.service.reporter.ReporterRegistry;
import com.evdaro.framework.core.service.resource.EnvironmentResource;
import com.evdaro.framework.core.service.resource.EnvironmentResourceLoader;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoService(spi = ServiceManager.class, name = "default")
class DefaultServiceManager implements ServiceManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultServiceManager.class);

    /**
     * Default implementations from the ServiceLoader, resolved when the manager is constructed;
     * the callbacks below close over these fields.
     */
    private final HealthCheckerRegistry healthCheckerRegistry = ServiceLoader.load(HealthCheckerRegistry.class).getDefault();

    private final AppLifecycleRegistry appLifecycleRegistry = ServiceLoader.load(AppLifecycleRegistry.class).getDefault();

    private final ReporterRegistry reporterRegistry = ServiceLoader.load(ReporterRegistry.class).getDefault();

    /**
     * Written only at the end of registerContainer, after the container is fully configured;
     * volatile lets the unlocked read in getSingletonContainer see that finished object.
     */
    private volatile ApplicationContainer applicationContainer;

    @PostConstruct
    @Override
    public synchronized void registerContainer() {
        // Idempotent: a second call, from @PostConstruct or getContainer, logs and returns without
        // registering reporters again.
        if (applicationContainer != null) {
            LOGGER.info("container has register!");
            return;
        }
        EnvironmentResource environmentResource = loadEnvironmentResource();
        // Profiles are initialized from the active environment before the container is built from
        // the same resource.
        ProfileManagerFactory.initProfileManager(environmentResource.getActiveEnvironment());
        // This local shadows the field until the final assignment, so other threads keep seeing
        // null rather than a half-built container.
        ApplicationContainer applicationContainer = new ApplicationContainer(environmentResource);
        // init application reporter
        registerReporter();

        // Each named entry pairs a starter with a shutdown hook; here the lifecycle registry is
        // started and stopped with the container passed in.
        applicationContainer.add("SERVER_APP_LIFECYCLE", new ApplicationStarter() {
            @Override
            public void startup(ApplicationContainer container) {
                appLifecycleRegistry.startLifecycles(container);
            }
        }, new ApplicationShutdownHook() {
            @Override
            public void shutdown(ApplicationContainer container) {
                appLifecycleRegistry.stopLifecycles(container);
            }
        });

        // Reporters added in registerReporter run only once this starter starts the registry, and
        // its hook stops them.
        applicationContainer.add("SERVER_REPORTER", new ApplicationStarter() {
            @Override
            public void startup(ApplicationContainer container) {
                reporterRegistry.startReporters(container);
            }
        }, new ApplicationShutdownHook() {
            @Override
            public void shutdown(ApplicationContainer container) {
                reporterRegistry.stopReporters(container);
            }
        });

        applicationContainer.addStartupHandlers(new ApplicationStartupHandler() {
            // Start time kept per handler between the two callbacks; preHandle at 1000 and
            // completion at 1350 logs a cost of 350 ms.
            private long ts;
            @Override
            public void preHandle(ApplicationContainer applicationContainer) {
                ts = System.currentTimeMillis();
            }

            @Override
            public void afterCompletion(ApplicationContainer applicationContainer, Throwable throwable) {
                if (throwable != null) {
                    LOGGER.error("ApplicationContainer startup error", throwable);
                } else {
                    LOGGER.info("ApplicationContainer startup success, total cost {}'ms", System.currentTimeMillis() - ts);
                }
            }
        });
        this.applicationContainer = applicationContainer;
    }

    private EnvironmentResource loadEnvironmentResource() {
        return ServiceLoader.load(EnvironmentResourceLoader.class).getAdaptive().load();
    }

    /**
     * The heartbeat and jar reporters both return a success result with status "0"; only their
     * scheduling policies differ.
     */
    private void registerReporter() {
        reporterRegistry.register("CONTAINER_HEARTBEAT", new Reporter() {
            @Override
            public ReportResult report(ApplicationContainer applicationContainer) {
                try {
                    return ReportResult.success(Collections.<String, Object>singletonMap("status", "0"));

                } catch (Exception e) {
                    return ReportResult.error(e.getMessage(), e);
                }
            }
        }, ReportPolicy.period(60L, 60L, TimeUnit.SECONDS));

        // Math.random()*10 cast to int gives a delay of 0 to 9 whole seconds, chosen once at
        // registration.
        reporterRegistry.register("JARINFO_REPORTER", new Reporter() {
            @Override
            public ReportResult report(ApplicationContainer applicationContainer) {
                try {
                    return ReportResult.success(Collections.<String, Object>singletonMap("status", "0"));

                } catch (Exception e) {
                    return ReportResult.error(e.getMessage(), e);
                }
            }
        }, ReportPolicy.delay((int)(Math.random() * 10), TimeUnit.SECONDS));

        reporterRegistry.register("SERVER_HEALTH_CHECK", new Reporter() {
            @Override
            public ReportResult report(ApplicationContainer applicationContainer) {
                // The result reports success even when the check finds the application unhealthy;
                // the health state only reaches the log.
                healthCheckerRegistry.healthCheck(applicationContainer);
                LOGGER.info("health check:{}", healthCheckerRegistry.isHealthy());
                return ReportResult.success(Collections.<String, Object>singletonMap("status", "0"));
            }
        }, ReportPolicy.period(5L, 2L, TimeUnit.SECONDS));
    }

    private ApplicationContainer getSingletonContainer() {
        // Unlocked fast path; when null, the synchronized registerContainer re-checks, so
        // concurrent first calls create one container.
        if (applicationContainer == null) {
            registerContainer();
        }
        return applicationContainer;
    }

    @Override
    public ApplicationContainer getContainer() {
        return getSingletonContainer();
    }
}
