// Small working replacement for the maker's metrics library; Dropwizard metrics-core does the work.
package com.evdaro.common.metrics.support.concurrent;

import com.evdaro.common.metrics.metric.timer.Timer;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Schedules tasks on the executor and times each run.
 */
public class MetricsScheduledExecutorService extends MetricsExecutorService implements ScheduledExecutorService {

    private final ScheduledThreadPoolExecutor scheduler;

    public MetricsScheduledExecutorService(ScheduledThreadPoolExecutor executor, String prefix) {
        super(executor, prefix);
        this.scheduler = executor;
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return scheduler.schedule(timed(command), delay, unit);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        return scheduler.schedule(() -> {
            Timer.Context context = timer.time();
            try {
                return callable.call();
            } finally {
                context.stop();
            }
        }, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return scheduler.scheduleAtFixedRate(timed(command), initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return scheduler.scheduleWithFixedDelay(timed(command), initialDelay, delay, unit);
    }
}
