/*
 * Provides the default NamedScheduledExecutorService: a ScheduledThreadPoolExecutor sized from the
 * CPU count, wrapped for metrics and named "public-scheduler" through its factory.
 */
package com.evdaro.framework.context.concurrent;

import com.evdaro.common.metrics.Metrics;
import com.evdaro.common.metrics.support.concurrent.MetricsScheduledExecutorService;
import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.framework.core.common.concurrent.thread.NamedScheduledExecutorService;
import com.evdaro.framework.core.common.concurrent.thread.NamedThreadFactory;

import java.util.concurrent.ScheduledThreadPoolExecutor;

@AutoService(spi = NamedScheduledExecutorService.class, name = "default")
class DefaultNamedScheduledExecutorService extends MetricsScheduledExecutorService implements NamedScheduledExecutorService {

    private static final NamedThreadFactory FACTORY = new NamedThreadFactory("public-scheduler");

    /**
     * Read once at class load as three threads per available processor, e.g. 24 on 8 CPUs; the
     * pool's delay queue is unbounded, so a running pool does not reject tasks for lack of room.
     */
    private static final int THREADS = Runtime.getRuntime().availableProcessors() * 3;

    public DefaultNamedScheduledExecutorService() {
        super(new ScheduledThreadPoolExecutor(THREADS, Metrics.wrap(FACTORY)), FACTORY.getPrefix());
    }

}
