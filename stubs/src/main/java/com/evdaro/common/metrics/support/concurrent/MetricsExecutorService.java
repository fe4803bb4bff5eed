// Small working replacement for the maker's metrics library; Dropwizard metrics-core does the work.
package com.evdaro.common.metrics.support.concurrent;

import com.evdaro.common.metrics.Metrics;
import com.evdaro.common.metrics.metric.timer.Timer;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on the executor and times each under {@code executor.Time{name=<prefix>}}.
 */
public class MetricsExecutorService extends AbstractExecutorService {

    protected final ThreadPoolExecutor executor;
    protected final Timer timer;

    public MetricsExecutorService(ThreadPoolExecutor executor, String prefix) {
        this.executor = executor;
        this.timer = Metrics.timer("executor.Time").tag("name", prefix).get();
    }

    protected Runnable timed(Runnable task) {
        return () -> {
            Timer.Context context = timer.time();
            try {
                task.run();
            } finally {
                context.stop();
            }
        };
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(timed(command));
    }

    @Override
    public void shutdown() {
        executor.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return executor.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return executor.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return executor.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return executor.awaitTermination(timeout, unit);
    }
}
