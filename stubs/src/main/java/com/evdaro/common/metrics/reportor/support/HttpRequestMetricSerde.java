// Small working replacement for the maker's metrics library; Dropwizard metrics-core does the work.
package com.evdaro.common.metrics.reportor.support;

import com.codahale.metrics.Snapshot;
import com.evdaro.common.metrics.metric.counter.Counter;
import com.evdaro.common.metrics.metric.rate.Rate;
import com.evdaro.common.metrics.metric.timer.Timer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns a metric into the value a report shows: a counter's count, a rate's count and one-minute
 * rate, a timer's count and times in milliseconds.
 */
public class HttpRequestMetricSerde {

    private static final HttpRequestMetricSerde INSTANCE = new HttpRequestMetricSerde();

    public static HttpRequestMetricSerde getInstance() {
        return INSTANCE;
    }

    public Object serialize(Object metric) {
        Map<String, Object> value = new LinkedHashMap<>();
        if (metric instanceof Counter) {
            return ((Counter) metric).getCount();
        } else if (metric instanceof Rate) {
            value.put("count", ((Rate) metric).getCount());
            value.put("m1", ((Rate) metric).getOneMinuteRate());
        } else if (metric instanceof Timer) {
            Snapshot snapshot = ((Timer) metric).getSnapshot();
            value.put("count", ((Timer) metric).getCount());
            value.put("mean", Timer.millis(snapshot.getMean()));
            value.put("p99", Timer.millis(snapshot.get99thPercentile()));
            value.put("max", Timer.millis(snapshot.getMax()));
        }
        return value;
    }
}
