// Small working replacement for the maker's metrics library; Dropwizard metrics-core does the work.
package com.evdaro.common.metrics.reportor;

import java.util.Map;

/**
 * One report of all metrics, by kind.
 */
public class MetricsReporterContext {

    private final long timestamp;
    private final Map<String, Object> counters;
    private final Map<String, Object> rates;
    private final Map<String, Object> timers;

    public MetricsReporterContext(long timestamp, Map<String, Object> counters, Map<String, Object> rates, Map<String, Object> timers) {
        this.timestamp = timestamp;
        this.counters = counters;
        this.rates = rates;
        this.timers = timers;
    }
}
