// Small working replacement for the maker's metrics library; Dropwizard metrics-core does the work.
package com.evdaro.common.metrics.reportor.support;

import com.evdaro.common.metrics.metric.counter.Counter;
import com.evdaro.common.metrics.metric.rate.Rate;
import com.evdaro.common.metrics.reportor.MetricContextCreator;
import com.evdaro.common.metrics.reportor.MetricsReporterContext;

import java.util.Map;
import java.util.TreeMap;

/**
 * Sorts the metrics by kind; a counter that resets starts again from zero once reported.
 */
public class DefaultMetricContextCreator implements MetricContextCreator {

    private final HttpRequestMetricSerde serde;

    public DefaultMetricContextCreator(HttpRequestMetricSerde serde) {
        this.serde = serde;
    }

    @Override
    public MetricsReporterContext create(Map<String, Object> metrics) {
        Map<String, Object> counters = new TreeMap<>();
        Map<String, Object> rates = new TreeMap<>();
        Map<String, Object> timers = new TreeMap<>();
        for (Map.Entry<String, Object> entry : metrics.entrySet()) {
            Object metric = entry.getValue();
            Object value = serde.serialize(metric);
            if (metric instanceof Counter) {
                counters.put(entry.getKey(), value);
                if (((Counter) metric).isReset()) {
                    ((Counter) metric).dec((Long) value);
                }
            } else if (metric instanceof Rate) {
                rates.put(entry.getKey(), value);
            } else {
                timers.put(entry.getKey(), value);
            }
        }
        return new MetricsReporterContext(System.currentTimeMillis(), counters, rates, timers);
    }
}
