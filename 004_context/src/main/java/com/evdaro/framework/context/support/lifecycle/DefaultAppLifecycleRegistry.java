/*
 * Holds lifecycles by name in a synchronized, insertion-ordered map; start and stop each walk a
 * copy of its entries, so a registration during a pass does not disturb it.
 */
package com.evdaro.framework.context.support.lifecycle;

import com.google.common.collect.Maps;
import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.framework.core.domain.ApplicationContainer;
import com.evdaro.framework.core.service.lifecycle.AppLifecycle;
import com.evdaro.framework.core.service.lifecycle.AppLifecycleRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts lifecycles in the order they were registered and stops them in reverse; a failing one is
 * logged and the others still run.
 */
@AutoService(spi = AppLifecycleRegistry.class, name = "default")
class DefaultAppLifecycleRegistry implements AppLifecycleRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultAppLifecycleRegistry.class);
    /**
     * The linked map keeps insertion order, which fixes start and stop order; the synchronized
     * wrapper guards single calls only.
     */
    private final Map<String, AppLifecycle> lifecycles = Collections.synchronizedMap(Maps.newLinkedHashMap());

    @Override
    public void register(String name, AppLifecycle lifecycle) {
        // A duplicate name keeps the first lifecycle and only logs a warning.
        if (lifecycles.putIfAbsent(name, lifecycle) != null) {
            LOGGER.warn("AppLifecycle [{}] already exists", name);
        } else {
            LOGGER.info("AppLifecycle [{}] added", name);
        }
    }

    @Override
    public void startLifecycles(ApplicationContainer container) {
        for (Map.Entry<String, AppLifecycle> entry : snapshot()) {
            try {
                entry.getValue().start(container);
            } catch (Throwable e) {
                LOGGER.error("AppLifecycle [{}] start failed", entry.getKey(), e);
            }
        }
    }

    @Override
    public void stopLifecycles(ApplicationContainer container) {
        List<Map.Entry<String, AppLifecycle>> entries = snapshot();
        // Lifecycles registered as a, b, c start as a, b, c and stop as c, b, a.
        Collections.reverse(entries);
        for (Map.Entry<String, AppLifecycle> entry : entries) {
            try {
                entry.getValue().stop(container);
            } catch (Throwable e) {
                LOGGER.error("AppLifecycle [{}] stop failed", entry.getKey(), e);
            }
        }
    }

    private List<Map.Entry<String, AppLifecycle>> snapshot() {
        // Iterating a synchronized map's view needs the map's own lock; copying under it lets the
        // lifecycle calls run without holding the lock, and a lifecycle registered meanwhile waits
        // for the next pass.
        synchronized (lifecycles) {
            return new ArrayList<>(lifecycles.entrySet());
        }
    }
}
