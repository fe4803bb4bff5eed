/*
 * Provides the default NamedExecutorService: a fixed-size thread pool with a bounded queue,
 * wrapped by MetricsExecutorService and named with the "public" prefix of its thread factory.
 */
package com.evdaro.framework.context.concurrent;

import com.evdaro.common.metrics.Metrics;
import com.evdaro.common.metrics.support.concurrent.MetricsExecutorService;
import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.framework.core.common.concurrent.thread.NamedExecutorService;
import com.evdaro.framework.core.common.concurrent.thread.NamedThreadFactory;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@AutoService(spi = NamedExecutorService.class, name = "default")
class DefaultNamedExecutorService extends MetricsExecutorService implements NamedExecutorService {

    private static final NamedThreadFactory FACTORY = new NamedThreadFactory("public");

    public DefaultNamedExecutorService() {
        // Core and maximum are both three times the CPU count (12 threads on 4 CPUs), so the 60 ms
        // keep-alive never shrinks the pool. Once 1024 tasks wait and all threads are busy, the
        // default AbortPolicy throws RejectedExecutionException.
        super(new ThreadPoolExecutor(
                Runtime.getRuntime().availableProcessors() * 3,
                Runtime.getRuntime().availableProcessors() * 3,
                60, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(1024),
                Metrics.wrap(FACTORY)), FACTORY.getPrefix());
    }

}
