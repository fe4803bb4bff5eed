package com.evdaro.framework.core.domain;

import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.core.domain.enums.ServerType;
import com.evdaro.framework.core.service.ApplicationShutdownHook;
import com.evdaro.framework.core.service.ApplicationStartupHandler;
import com.evdaro.framework.core.service.ApplicationStarter;
import com.evdaro.framework.core.service.health.HealthCheckResult;
import com.evdaro.framework.core.service.health.HealthCheckerRegistry;
import com.evdaro.framework.core.service.resource.EnvironmentResource;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The running application: its environment, the named starters and shutdown hooks, and the server
 * it runs in. Starts once; closing runs the hooks in reverse order.
 */
public class ApplicationContainer implements Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationContainer.class);

    /** the health check that startup registers with the server's own check */
    public static final String SERVER_HEALTH_CHECK = "SERVER";

    private final EnvironmentResource environmentResource;
    /**
     * Insertion order is start order, and reversed it is stop order. Re-adding a name replaces its
     * entries but keeps the original position.
     */
    private final Map<String, ApplicationStarter> starters = new LinkedHashMap<>();
    private final Map<String, ApplicationShutdownHook> shutdownHooks = new LinkedHashMap<>();
    /**
     * Copy-on-write, so a handler can be added while startup iterates the list.
     */
    private final List<ApplicationStartupHandler> startupHandlers = new CopyOnWriteArrayList<>();
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Null until startup has run.
     */
    private volatile ServerType serverType;

    public ApplicationContainer(EnvironmentResource environmentResource) {
        this.environmentResource = environmentResource;
    }

    public synchronized void add(String name, ApplicationStarter starter, ApplicationShutdownHook shutdownHook) {
        starters.put(name, starter);
        shutdownHooks.put(name, shutdownHook);
    }

    public void addStartupHandlers(ApplicationStartupHandler... handlers) {
        Collections.addAll(startupHandlers, handlers);
    }

    /**
     * Runs the starters in the order they were added, between the startup handlers; the health
     * check is registered as the server's check. Later calls do nothing.
     */
    public void startup(ServerType serverType, BooleanSupplier healthCheck) {
        // Only the first caller starts. A concurrent second call returns at once, possibly before
        // the first has finished.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        this.serverType = serverType;
        // Registered before any handler or starter runs, so the check exists even when startup
        // fails.
        ServiceLoader.load(HealthCheckerRegistry.class).getDefault()
                .register(SERVER_HEALTH_CHECK, container -> HealthCheckResult.success(healthCheck.getAsBoolean()));
        for (ApplicationStartupHandler handler : startupHandlers) {
            handler.preHandle(this);
        }
        // Stays null on success and is handed to afterCompletion.
        Throwable throwable = null;
        try {
            for (ApplicationStarter starter : startersInOrder()) {
                starter.startup(this);
            }
        } catch (RuntimeException | Error e) {
            throwable = e;
            // Rethrown unchanged: handlers see the failure but cannot swallow it.
            throw e;
        } finally {
            for (ApplicationStartupHandler handler : startupHandlers) {
                handler.afterCompletion(this, throwable);
            }
        }
    }

    /**
     * Copies under the lock, so a starter may call add without ConcurrentModificationException.
     * Starters added during startup do not run.
     */
    private synchronized List<ApplicationStarter> startersInOrder() {
        return new ArrayList<>(starters.values());
    }

    /**
     * Runs the shutdown hooks in reverse order when the container has started; a failing hook is
     * logged and the others still run.
     */
    @Override
    public void close() throws IOException {
        // Resets started: a second close does nothing, and a closed container can be started
        // again.
        if (!started.compareAndSet(true, false)) {
            return;
        }
        List<Map.Entry<String, ApplicationShutdownHook>> hooks;
        synchronized (this) {
            // Snapshot taken under the lock. Hooks run outside it, so they may call back into the
            // container.
            hooks = new ArrayList<>(shutdownHooks.entrySet());
        }
        Collections.reverse(hooks);
        for (Map.Entry<String, ApplicationShutdownHook> hook : hooks) {
            try {
                hook.getValue().shutdown(this);
            } catch (RuntimeException e) {
                LOGGER.warn("shutdown hook {} failed", hook.getKey(), e);
            }
        }
    }

    public EnvironmentResource getEnvironmentResource() {
        return environmentResource;
    }

    public ApplicationInfo getApplicationInfo() {
        return environmentResource.getApplicationInfo();
    }

    public ServerType getServerType() {
        return serverType;
    }
}
