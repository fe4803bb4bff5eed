// Small working replacement for the maker's metrics library; Dropwizard metrics-core does the work.
package com.evdaro.common.metrics.metric;

import java.util.Collections;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Supplier;

/**
 * The metrics of this process, keyed by name and tags, such as {@code http.server.Count{methodName=/a}}.
 */
public class MetricRegistries {

    private static final ConcurrentSkipListMap<String, Object> METRICS = new ConcurrentSkipListMap<>();

    public static SortedMap<String, Object> allMetrics() {
        return Collections.unmodifiableSortedMap(METRICS);
    }

    @SuppressWarnings("unchecked")
    public static <M> M getOrCreate(String key, Supplier<M> creator) {
        return (M) METRICS.computeIfAbsent(key, k -> creator.get());
    }
}
