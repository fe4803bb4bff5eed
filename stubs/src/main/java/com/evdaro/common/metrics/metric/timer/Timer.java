// Small working replacement for the maker's metrics library; Dropwizard metrics-core does the work.
package com.evdaro.common.metrics.metric.timer;

import com.codahale.metrics.Snapshot;

import java.util.concurrent.TimeUnit;

/**
 * Durations and their distribution.
 */
public class Timer {

    private final com.codahale.metrics.Timer timer = new com.codahale.metrics.Timer();

    public Context time() {
        return new Context(timer.time());
    }

    public long getCount() {
        return timer.getCount();
    }

    public Snapshot getSnapshot() {
        return timer.getSnapshot();
    }

    public static class Context {
        private final com.codahale.metrics.Timer.Context context;

        Context(com.codahale.metrics.Timer.Context context) {
            this.context = context;
        }

        /**
         * Records the time since {@link Timer#time()} and returns it in nanoseconds.
         */
        public long stop() {
            return context.stop();
        }
    }

    public static double millis(double nanos) {
        return nanos / TimeUnit.MILLISECONDS.toNanos(1);
    }
}
