// Small working replacement for the maker's metrics library; Dropwizard metrics-core does the work.
package com.evdaro.common.metrics.metric.rate;

import com.codahale.metrics.Meter;

/**
 * Events and their rate per second.
 */
public class Rate {

    private final Meter meter = new Meter();

    public void mark() {
        meter.mark();
    }

    public long getCount() {
        return meter.getCount();
    }

    public double getOneMinuteRate() {
        return meter.getOneMinuteRate();
    }
}
