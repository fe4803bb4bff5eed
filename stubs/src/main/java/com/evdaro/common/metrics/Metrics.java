// Small working replacement for the maker's metrics library; Dropwizard metrics-core does the work.
package com.evdaro.common.metrics;

import com.evdaro.common.metrics.metric.MetricRegistries;
import com.evdaro.common.metrics.metric.counter.Counter;
import com.evdaro.common.metrics.metric.rate.Rate;
import com.evdaro.common.metrics.metric.timer.Timer;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadFactory;
import java.util.function.Function;

/**
 * Builds or finds metrics: one shared metric per name and tags.
 */
public class Metrics {

    public static Builder<Counter> counter(String name) {
        return new Builder<>(name, Counter::new);
    }

    public static Builder<Rate> rate(String name) {
        return new Builder<>(name, reset -> new Rate());
    }

    public static Builder<Timer> timer(String name) {
        return new Builder<>(name, reset -> new Timer());
    }

    /**
     * Counts the threads of the factory that are running, under {@code thread.Active}.
     */
    public static ThreadFactory wrap(ThreadFactory factory) {
        Counter active = counter("thread.Active").reset(false).get();
        return runnable -> factory.newThread(() -> {
            active.inc();
            try {
                runnable.run();
            } finally {
                active.dec();
            }
        });
    }

    public static class Builder<M> {
        private final String name;
        private final Function<Boolean, M> creator;
        private final Map<String, String> tags = new TreeMap<>();
        private boolean reset;

        Builder(String name, Function<Boolean, M> creator) {
            this.name = name;
            this.creator = creator;
        }

        public Builder<M> tag(String key, String value) {
            tags.put(key, value);
            return this;
        }

        /**
         * Reports the change since the last report.
         */
        public Builder<M> delta() {
            return reset(true);
        }

        public Builder<M> reset(boolean reset) {
            this.reset = reset;
            return this;
        }

        public M get() {
            String key = tags.isEmpty() ? name : name + tags;
            return MetricRegistries.getOrCreate(key, () -> creator.apply(reset));
        }
    }
}
